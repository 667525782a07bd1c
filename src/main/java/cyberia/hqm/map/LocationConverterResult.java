/*
 * Holds one position during conversion. The GPS coordinate is fixed at construction, and
 * MapConverter2.convertLocation writes back the map pixel position and pixel error. The area
 * checks test the coordinate against fixed latitude/longitude rectangles. getViewPosition and
 * getDeviationMeters turn the stored map values into view coordinates and meters.
 */
package cyberia.hqm.map;

import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;

import cyberia.hqm.AppConstant;

public final class LocationConverterResult{

	/****非常重要，该数值直接影响到地图坐标转换的准确度，转换请根据地图的比例自行修改****/
	private static float PX_TO_METER=1.4648438f;//地图上一个象素点对应的米数
	
	//原点坐标(18.751896,98.951195)
	//右下角坐标(18.830591,99.03209)
	private static final RectF RECT_QM=new RectF(18.751896f,98.951195f, 
			18.830591f,99.03209f);
	//精确定位范围1
	private static final RectF ACCURATE_RECT_1=new RectF(18.788881f,98.96243f, 
			18.80431f,98.97768f);
	//精确定位范围2
	private static final RectF ACCURATE_RECT_2=new RectF(18.781355f,98.978165f, 
			18.796041f, 99.003456f);
	//精确定位范围3
	private static final RectF ACCURATE_RECT_3=new RectF(18.78116f,98.98604f, 
			18.788805f,98.98893f);
	//精确定位范围4
	private static final RectF ACCURATE_RECT_4=new RectF(18.776936f,98.98314f, 
			18.779312f,98.9861f);
	//精确定位区域5
	private static final RectF ACCURATE_RECT_5=new RectF(18.77459f,98.98073f, 
			18.777454f,98.984474f);
	
	
	
	//地图位置
	float map_x;//实际地图x
	float map_y;//实际地图y
	/**
	 * Keeps this default of 3 pixels until a converter overwrites it.
	 */
	float map_deviation=3;//返回的预期精确度(0为绝对准，越大越不准,单位：象素点)
	
	//gps位置(本地位置也会转换成gps位置)
	final double gps_lng;
	final double gps_lat;
	
	public LocationConverterResult(double lng,double lat) {
		gps_lng=lng;
		gps_lat=lat;
	}
	public LocationConverterResult(Location location) {
		// With fake location on, a fixed offset is added to each axis, moving every real position
		// by the same amount.
		if(AppConstant.LOCATION_FAKE_ON){//虚拟定位：把当前位置平移到地图区域
			gps_lng=location.getLongitude()+98.987846-113.3169036;
			gps_lat=location.getLatitude()+18.787987-23.13511;
		}else{
			gps_lng=location.getLongitude();
			gps_lat=location.getLatitude();
		}
	}
	
	/**
	 * 获得在视图上的坐标
	 */
	public PointF getViewPosition(float scale,RectF canvas_rect){
		// Map pixels are scaled to the current zoom and then shifted by the visible canvas's
		// top-left corner. Example: map_x 100, scale 2 and canvas left 50 give x 150.
		return new PointF(map_x*scale-canvas_rect.left, 
				map_y*scale-canvas_rect.top);
	}
	
	/**
	 * 判断是否在区内
	 */
	public boolean isInQmArea(){
		return isGpsInsideOfQM(gps_lng, gps_lat);
	}
	
	/**
	 * 判断是否在精确定位区域内
	 */
	public boolean isInAccurateArea(){
		return isGpsAccurate(gps_lng, gps_lat);
	}
	
	/**
	 * 获得误差距离(单位:米)
	 */
	public int getDeviationMeters(){
		float deviation_meters=map_deviation*PX_TO_METER;
		// Errors above 80 m are halved. Example: map_deviation 3 gives 4.39, returned as 4. A
		// deviation of 100 gives 146.48, halved to 73.
		return deviation_meters>80?(int)(deviation_meters/2):(int)deviation_meters;
	}
	
	/*****判断是否属于青门区域****/
	private static boolean isGpsInsideOfQM(double lng,double lat){
		// These rectangles keep latitude on the x axis and longitude on the y axis, so contains
		// takes lat first. RectF.contains includes the left and top edges but excludes the right
		// and bottom edges.
		return RECT_QM.contains((float)lat, (float)lng);
	}
	
	/*****判断gps是否实用精确定位算法*****/
	private static boolean isGpsAccurate(double lng,double lat){
		return ACCURATE_RECT_1.contains((float)lat, (float)lng) 
				|| ACCURATE_RECT_2.contains((float)lat, (float)lng) 
				|| ACCURATE_RECT_3.contains((float)lat, (float)lng) 
				|| ACCURATE_RECT_4.contains((float)lat, (float)lng) 
				|| ACCURATE_RECT_5.contains((float)lat, (float)lng);
	}
	
}
