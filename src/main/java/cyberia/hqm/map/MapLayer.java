/*
 * Holds the visible window onto the tiled map as a rectangle in scaled map pixels, together with
 * the current zoom factor, and paints it through the shared MapTileCache. Scrolling, centering and
 * zooming each move or resize that rectangle and then call adjustOffset, which clamps it inside
 * the scaled map. draw picks a tile tier from the same scale thresholds that
 * MapTileCache.updateMapTilesNeed uses, so the tier that gets drawn matches the tier that gets
 * loaded.
 */
package cyberia.hqm.map;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * 地图层视图显示
 */
final class MapLayer {
	/**
	 * Scale thresholds shared with MapTileCache: above 1.5 the 36x26 tier is used, above 0.5 the
	 * 12x9 tier, otherwise the 4x3 tier.
	 */
	static final float ZOOM_OUT_SCALE = 1.5f;
	static final float ZOOM_IN_SCALE = 0.5f;
	
	private float scale;
	private final float max_scale = 3.2f;
	/**
	 * Smallest scale at which the scaled map still covers the view on both axes, e.g. a 1200x800
	 * view gives max(0.2, 0.185) = 0.2.
	 */
	private final float min_scale;	
	/**
	 * The view's rectangle in scaled map pixels: left/top is the map point at the view's top-left
	 * corner, and the width/height stay equal to the view size.
	 */
	private RectF map_rect;
	
	//  宽高为当前地图在设备平面上的视图宽高
	public MapLayer(int width, int height){
		scale = 1f;		
		map_rect = new RectF(0, 0, width, height); // 自定点坐标
		// Centers the view on the map at scale 1, e.g. a 1000-wide view gets left = 3000 - 500 =
		// 2500.
		map_rect.offset(MapTileCache.mapWidth/2-width/2, MapTileCache.mapHeight/2-height/2); // 移到地图中心
		
		float min_scale_x = (float)width/MapTileCache.mapWidth;
		float min_scale_y = (float)height/MapTileCache.mapHeight;
		min_scale = Math.max(min_scale_x, min_scale_y);
	}
	
	public float getScale() {
		return scale;
	}

	public RectF getMap_rect() {
		return map_rect;
	}

	/**
	 * Uses the tier matching the scale and falls back to another tier that is still cached, so
	 * something is drawn while the tiles for the new scale are loading.
	 */
	public void draw(Canvas canvas){
		if(scale > ZOOM_OUT_SCALE){ //(18000,12969)
			if(MapTileCache.getInstance().isZoomOutCached()){
				MapTileCache.getInstance().drawZoomOutMapTile(canvas, scale, map_rect);	
			}else if(MapTileCache.getInstance().isOriginCached()){
				MapTileCache.getInstance().drawMapTile(canvas, scale, map_rect);	
			}			
		}else if(scale > ZOOM_IN_SCALE){ //(6000,4323)
			if(MapTileCache.getInstance().isOriginCached()){
				MapTileCache.getInstance().drawMapTile(canvas, scale, map_rect);
			} else if(MapTileCache.getInstance().isZoomOutCached()){
				MapTileCache.getInstance().drawZoomOutMapTile(canvas, scale, map_rect);	
			} else if(MapTileCache.getInstance().isZoomInCached()){
				MapTileCache.getInstance().drawZoomInMapTile(canvas, scale, map_rect);
			}		
		}else{ //(2000,1441)
			if(MapTileCache.getInstance().isZoomInCached()){
				MapTileCache.getInstance().drawZoomInMapTile(canvas, scale, map_rect);
			} else if(MapTileCache.getInstance().isOriginCached()){
				MapTileCache.getInstance().drawMapTile(canvas, scale, map_rect);
			} 
		}			
	}
	
	/**
	* 平滑移动：true-已经移动到目标位置，false-未移动到目标位置
	*/		
	public synchronized boolean frameScroll(int speed, float x, float y){
		// Each call moves the view center toward the target (x, y), given in scaled map pixels, by
		// at most speed per axis. An axis only moves when the scaled map is wider or taller than
		// the view.
		boolean RetX = true;
		if(MapTileCache.mapWidth*scale > map_rect.width()){
			float _x;
			float xdt = x-map_rect.centerX();
			if(speed >= Math.abs(xdt)){
				_x = xdt; 
			}else{
				_x = (xdt>0) ? speed : -speed;
			}
			if(_x != 0){
				map_rect.offset(_x, 0);
				adjustOffset();
				// True when the center reached x or when clamping left it unmoved; e.g. speed 10
				// and xdt 25 moves 10 and returns false, while xdt 7 lands exactly and returns
				// true.
				if(x == map_rect.centerX() || xdt == x - map_rect.centerX()){
					RetX = true;
				}else{
					RetX = false;
				}
			}	
		}
		
		boolean RetY = true;
		if(MapTileCache.mapHeight*scale > map_rect.height()){			
			float _y;
			float ydt = y-map_rect.centerY();
			if(speed >= Math.abs(ydt)){
				_y = ydt; 
			}else{
				_y = (ydt>0) ? speed : -speed;
			}
			if(_y != 0){
				map_rect.offset(0, _y);
				adjustOffset();
				if(y == map_rect.centerY() || ydt == y - map_rect.centerY()){
					RetY = true;
				}else{
					RetY = false;
				}
			}	
		}			
		return (RetX && RetY);
	}	
		
	public void centerTo(float x, float y, boolean resetScale){
		if(resetScale){
			scale = 1.2f;
		}
	    // x and y are unscaled map pixels; e.g. x = 3000 at scale 1.2 puts the center at 3600, so
	    // left = 3600 - width/2.
	    float _x = x*scale - map_rect.width()/2;	    
	    float _y = y*scale - map_rect.height()/2;	    
	    map_rect.offsetTo(_x, _y);		    
	    adjustOffset();
	}
	
	public void offset(int x, int y){
		map_rect.offset(x, y);	
		adjustOffset();
	}
	
	public void scale(float s){	
		// Converts the current center back to unscaled map pixels, so the same map point stays
		// centered after the zoom.
		float _x = map_rect.centerX()/scale;
		float _y = map_rect.centerY()/scale;
		scale = scale*s;
		// Clamps the new scale to [min_scale, 3.2]; e.g. scale 2.5 times 1.5 gives 3.75, which is
		// stored as 3.2.
		if(scale<min_scale){
			scale = min_scale;
		}else if(scale>max_scale){
			scale = max_scale;
		}
		_x = _x*scale - map_rect.width()/2;
		_y = _y*scale - map_rect.height()/2;
	    map_rect.offsetTo(_x, _y);	
	    adjustOffset();
	}
	
	private void adjustOffset(){	
		float _width = MapTileCache.mapWidth * scale;
		float _left = map_rect.left;
		if(_width <= map_rect.width()){ // 地图宽度比视图小，居中
			// A map narrower than the view gets a negative left, so it sits centered; e.g. a
			// 600-wide map in a 1000-wide view gives left = -200.
			_left = -(map_rect.width()-_width)/2;
		}else{
			if(map_rect.left < 0){
				_left = 0;
			}else if(map_rect.right > _width){
				_left = _width - map_rect.width();
			}
		}
		
		float _height = MapTileCache.mapHeight * scale;
		float _top = map_rect.top;
		if(_height <= map_rect.height()){ // 地图高度比视图小，居中
			_top = -(map_rect.height()-_height)/2;
		}else{
			if(map_rect.top < 0){
				_top = 0;
			}else if(map_rect.bottom > MapTileCache.mapHeight * scale){
				_top = MapTileCache.mapHeight * scale - map_rect.height();
			}
		}
		map_rect.offsetTo(_left, _top);
	}
}
