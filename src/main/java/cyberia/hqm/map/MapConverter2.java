/*
 * Converts the GPS coordinate held in a LocationConverterResult to map pixels, using a separate
 * linear scale on each axis measured from the nearest POI. The shared road-point list is sorted by
 * distance to the target. The nearest point is then paired with each following point to derive
 * pixels-per-degree on each axis. Each usable estimate goes to a MatchResult, whose output point
 * and deviation are written back into the result.
 */
package cyberia.hqm.map;

import android.graphics.PointF;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import cyberia.hqm.data.POI;

/**
 * 坐标转换器
 * 
 */
final class MapConverter2 {

	private final ArrayList<POI> roadPoints;//依据
	
	private float scale_x,scale_y;
	private double target_lng,target_lat;
	
	public MapConverter2(ArrayList<POI> roadPoints) {
		this.roadPoints=roadPoints;
	}
	
	/**
	 * 地图转换，结果写入传入的对象
	 * 
	 * @param result 定位结果(地图坐标与误差写回其中)
	 */
	public void convertLocation(LocationConverterResult result){
		target_lng=result.gps_lng;
		target_lat=result.gps_lat;
		
		PointF converterResult=null;
		// The list must hold at least one POI, because the nearest point is read from index 0.
		Collections.sort(roadPoints, comparator);
		POI pAnchor=roadPoints.get(0);
		if(getDistanceWithTarget(pAnchor)==0){//非常接近的时候，直接返回。。。
			result.map_x=pAnchor.getX();
			result.map_y=pAnchor.getY();
		}else{
			//确定匹配结果
			final MatchResult matchResult=new MatchResult(result.isInAccurateArea());
			for(int i=1;i<roadPoints.size();i++){
				if(config(pAnchor, roadPoints.get(i))){
					matchResult.importPossiblePoint(transform(pAnchor, target_lng, target_lat));
					
					// The loop stops after five usable estimates or once index 10 is reached, so
					// at most ten pairs are tried.
					if(matchResult.getPossibleCnt()>=5 || i>=10){
						break;//直接进入下一步...
					}
				}
			}
			
			converterResult=matchResult.outputResult();
			result.map_x=converterResult.x;
			result.map_y=converterResult.y;
			result.map_deviation=matchResult.getDeviation();
			
			Log.d("HQM", "结果 ("+converterResult.x+","+converterResult.y+
					"),误差:"+result.map_deviation);
		}
	}
	
	/*****校准*****/
	private boolean config(POI p1,POI p2){
		//真实情况，地区区域，不会经常跨越180°经度线
		
		scale_x=(float)(p2.getX()-p1.getX())/(float)(p2.getLng()-p1.getLng());
		// The latitude difference is reversed because map y grows downward while latitude grows
		// northward. Example: x 100 at longitude 98.98 and x 400 at 98.99 give scale_x 30000.
		scale_y=(float)(p2.getY()-p1.getY())/(float)(p1.getLat()-p2.getLat());

		// A pair sharing a longitude or latitude yields an infinite or NaN scale. A pair whose
		// pixel order disagrees with its GPS order yields a negative scale. All of these pairs are
		// rejected.
		return scale_x>0 && !Float.isInfinite(scale_x) && !Float.isNaN(scale_x) 
				&& scale_y>0 && !Float.isInfinite(scale_y) && !Float.isNaN(scale_y);
	}
	
	/*****将经纬度转化成地图坐标*****/
	private PointF transform(POI anchor,double target_lng,double target_lat){
		// Uses the same y-down convention as config, so a target south of the anchor gets a
		// positive y offset.
		float y=(float) (scale_y*(anchor.getLat()-target_lat));
		float x=(float) (scale_x*(target_lng-anchor.getLng()));
		
		PointF result=new PointF(x,y);
		//再加上偏移数据(锚数据在viewport上的位置)	
		result.offset(anchor.getX(), anchor.getY());	
		
		return result;
	}
	
	/** 获得指定点与目标点的距离(单位:米) */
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
