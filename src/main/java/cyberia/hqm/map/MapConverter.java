/*
 * Maps a GPS coordinate to map pixels using POIs whose GPS and pixel positions are both known.
 * Each conversion sorts the shared POI list by distance to the target and takes the two nearest
 * points. config then builds the matrix from that pair, and transform pushes the target's degree
 * offset from the nearest POI through it and adds that POI's pixels. target_lng and target_lat are
 * instance state read by the comparator, so they are set before sorting, and calls must not
 * overlap.
 */
package cyberia.hqm.map;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.location.Location;
import android.util.FloatMath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import cyberia.hqm.data.POI;

/**
 * Two-point similarity transform: rotates the GPS bearing onto the map bearing and scales by
 * degrees-to-pixels.
 */
final class MapConverter {

	/**
	 * The list is sorted in place on every conversion, so any holder of the same list sees its
	 * order change.
	 */
	private final ArrayList<POI> consultPoints;//依据
	private Matrix matrix=new Matrix();
	
	private double target_lng,target_lat;
	
	public MapConverter(ArrayList<POI> consultPoints) {
		this.consultPoints=consultPoints;
	}

	/**
	 * 用固定的测试坐标进行地图转换
	 */
	public PointF convertFakeLocation(){
		target_lng=98.98490245;
		target_lat=18.77667154;
		
		PointF converterResult=null;
		// With two or fewer POIs nothing is converted and null is returned. Otherwise only the
		// nearest two are used.
		if(consultPoints.size()>2){
			Collections.sort(consultPoints, comparator);
			POI p1=consultPoints.get(0);
			POI p2=consultPoints.get(1);
			
			// An exact zero distance returns the nearest POI's pixels and skips the matrix
			// entirely.
			if(getDistanceWithTarget(p1)==0){//非常接近的时候，直接返回。。。
				converterResult=new PointF(p1.getX(),p1.getY());
				
			}else{
				config(p1, p2);
				converterResult=transform(p1,target_lng,target_lat);
			}
		}
		
		return converterResult;
	}
	
	/**
	 * 地图转换
	 * 
	 * @param location
	 * @return 地图坐标
	 */
	public PointF convertLocation(Location location){
		target_lng=location.getLongitude();
		target_lat=location.getLatitude();
		
		PointF converterResult=null;
		if(consultPoints.size()>2){
			Collections.sort(consultPoints, comparator);
			POI p1=consultPoints.get(0);
			POI p2=consultPoints.get(1);
			
			if(getDistanceWithTarget(p1)==0){//非常接近的时候，直接返回。。。
				converterResult=new PointF(p1.getX(),p1.getY());
				
			}else{
				config(p1, p2);
				converterResult=transform(p1,target_lng,target_lat);
			}
		}
		
		return converterResult;
	}
	
	/*****校准*****/
	private void config(POI p1,POI p2){
		// The matrix field is reused across calls, so it is reset first. Without the reset,
		// rotations and scales from earlier conversions would compound.
		matrix.reset();
		
		//1.旋转地图至正确的水平
		float gpsAngle=getGpsAngle(p1, p2);
		if(gpsAngle!=0){
			// Rotating by minus the GPS bearing lays the p1-to-p2 direction along 0°.
			matrix.postRotate(-gpsAngle);
		}
		//2.计算X
		// Pixels per degree, since transform feeds the matrix degree offsets; both axes are
		// scaled, as the target need not lie on the line through the pair.
		float scale = getMapDistance(p1, p2) / (float) Math.hypot(p2.getLng() - p1.getLng(), p2.getLat() - p1.getLat());
		// Example: a pair 300 px apart on the map and 0.01° apart in GPS gives a scale of 30000
		// pixels per degree.
		if(scale!=1){
			matrix.postScale(scale, scale);
		}
		
		//3.地图再次旋转至正确位置
		float mapAngle=getMapAngle(p1, p2);
		if(mapAngle!=0){
			matrix.postRotate(mapAngle);
		}
	}
	
	/*****将经纬度转化成地图坐标*****/
	private PointF transform(POI anchor,double target_lng,double target_lat){
		//在新的坐标系(纵向Y)之上，我们再让其旋转一定的角度，完成最终坐标恢复
		//就是坐标恢复的感觉，默认坐标系仍然是象限坐标系，只不过计算物以后要重置
		final float[] dst=new float[]{(float) (target_lng-anchor.getLng()),
				(float) (anchor.getLat()-target_lat)};
		// The longitude offset grows to the right, and the latitude offset is negated so north
		// ends up toward smaller y. Example: a target 0.001° east and 0.002° south of the anchor
		// enters as (0.001, 0.002).
		matrix.mapPoints(dst);
		
		//再加上偏移数据(锚数据在viewport上的位置)
		PointF result=new PointF((int)dst[0],(int)dst[1]);
		// Both mapped values were truncated to whole pixels before the anchor's pixels are added.
		result.offset(anchor.getX(), anchor.getY());	
		
		return result;
	}
	
	/*****获得两点之间的GPS角度(以正东向为0°，逆时针旋转至正北向)****/
	private float getGpsAngle(POI p1,POI p2){
		double angleDegree;
		// Axis-aligned pairs are handled directly. Identical points take the first branch and give
		// 270.
		if(p2.getLng()==p1.getLng()){
			angleDegree=p2.getLat()<p1.getLat()?90:270;
			
		}else if(p2.getLat()==p1.getLat()){
			angleDegree=p2.getLng()>p1.getLng()?0:180;
			
		}else{//根据两点坐标求x,y变化量，再根据象限求夹角
		    //注意必须是逆时针旋转而来
    		double angle = Math.atan2(p1.getLat()-p2.getLat(), p2.getLng()-p1.getLng());
    		// Passing the latitude difference reversed to atan2 measures the angle in the same
    		// y-down frame that transform uses. The result lies between -180 and 180.
    		angleDegree = Math.toDegrees(angle);
		}
		
		return (float) angleDegree;
	}
	
	/** 返回两点间的角度 */
	private float getMapAngle(POI p1,POI p2){
		double angleDegree;
		// Identical pixel points take this branch and give 270.
		if(p2.getX()==p1.getX()){
			angleDegree=p2.getY()>p1.getY()?90:270;
			
		}else if(p2.getY()==p1.getY()){
			angleDegree=p2.getX()>p1.getX()?0:180;
			
		}else{//根据两点坐标求x,y变化量，再根据象限求夹角
    		double angle = Math.atan2(p2.getY()-p1.getY(), p2.getX()-p1.getX());
    		angleDegree = Math.toDegrees(angle);
		}
		
		return (float) angleDegree;
	}
	
	/** 地图上，依据两点坐标求直线距离 */
	@SuppressLint("FloatMath")
	private float getMapDistance(POI p1,POI p2){
		// Pixel differences and their squares are computed in int before the square root.
		int xd = p2.getX() - p1.getX();
		int yd = p2.getY() - p1.getY();
		
		return FloatMath.sqrt(xd * xd + yd * yd);
	}
	
	/** 获得两个点位之间的GPS实际距离 */
	private float getGpsDistance(POI p1,POI p2){
		final float[] results = new float[1];
		Location.distanceBetween(p1.getLat(), p1.getLng(), 
				p2.getLat(), p2.getLng(), results);
		
		return results[0];
	}
	
	/**
	 * Returns the distance in meters from Location.distanceBetween. Both the sort and the
	 * exact-match check depend on it.
	 */
	private float getDistanceWithTarget(POI poi){
		final float[] results = new float[1];
		Location.distanceBetween(target_lat, target_lng, poi.getLat(), 
				poi.getLng(), results);
		
		return results[0];
	}
	
	
	/*****按与目标点的距离对点集合进行排序****/
	private Comparator<POI> comparator=new Comparator<POI>() {
		@Override
		public int compare(POI arg0, POI arg1) {
			// Every comparison recomputes two distances, so one sort makes on the order of n log n
			// distance calls.
			float distance1=getDistanceWithTarget(arg0);
			float distance2=getDistanceWithTarget(arg1);
			
			int result=0;
			if(distance1>distance2){
				result=1;
			}else if(distance1<distance2){
				result=-1;
			}
			return result;
		}
	};
}
