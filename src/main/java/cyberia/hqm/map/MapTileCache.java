/*
 * Loads map tile bitmaps from the app assets into three caches, one for each zoom tier, and draws
 * them onto a Canvas for a viewport rectangle in scaled map pixels. Call init with an AssetManager
 * first; until then loadMapTiles does nothing. loadMapTiles calls updateMapTilesNeed, which lists
 * the visible tiles of the single tier chosen by scale, and then reads only the tiles that are not
 * cached yet. releaseUseLess trims each cache to those lists, and the draw methods paint whatever
 * bitmaps are cached for the visible grid cells.
 */
package cyberia.hqm.map;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 地图层视图缓存管理
 */
public final class MapTileCache {
	/**
	 * Size of the map in unscaled pixels, matching the 12x9 tier.
	 */
	public static final int mapWidth = 6000;
	public static final int mapHeight = 4323;
	/**
	 * Edge of one tile bitmap in pixels, for every tier. The 12x9 grid spans 6144x4608, enough to
	 * cover 6000x4323.
	 */
	private static final int tileSize = 512;
	private static final int COUNT_X = 12;
	private static final int COUNT_Y = 9;
	private static final int COUNT_X_ZOOM_IN = 4;
	private static final int COUNT_Y_ZOOM_IN = 3;
	private static final int COUNT_X_ZOOM_OUT = 36;
	private static final int COUNT_Y_ZOOM_OUT = 26;
	private final Map<String, Bitmap> poiBubbles;
	private final Map<String, Bitmap> tileCache;
	private final Map<String, Bitmap> tileCacheZoomIn;
	private final Map<String, Bitmap> tileCacheZoomOut;
	/**
	 * Visible-tile file names from the last updateMapTilesNeed call. At most one of the three
	 * arrays is non-null after that call. They are volatile so a thread running releaseUseLess or
	 * loadMapTiles sees the latest arrays.
	 */
	private volatile String[] tilesNeeded;
	private volatile String[] tilesZoomInNeeded;
	private volatile String[] tilesZoomOutNeeded;
	private AssetManager am;
	/**
	 * Created lazily by the synchronized getInstance, so every caller shares one set of caches.
	 */
	private static MapTileCache instance;
	
	public MapTileCache(){
		tileCache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>());
		tileCacheZoomIn = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>());
		tileCacheZoomOut = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>());
		poiBubbles = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>());
	}
	
	public static synchronized MapTileCache getInstance(){
		if(instance == null){
			instance = new MapTileCache();
		}
		return instance;
	}
	
	/**
	 * Returns null when the asset cannot be opened; callers skip null results, so a missing tile
	 * is simply left out of the cache.
	 */
	private static Bitmap loadAssetImg(AssetManager am, String fileName){		
		Bitmap bm = null;
		try {
			InputStream is = am.open(fileName);
			bm = BitmapFactory.decodeStream(is);	
			is.close();
		} catch (IOException e) {		
			e.printStackTrace();
		}
		return bm;
	}
	
	public void init(AssetManager am){
		this.am = am;
	}
	
	public void loadBubbles(){
		String[] bubbles = {"hqm1_2.png", "hqm2_4.png", "mango_4.png", "night_4.png", "rich_3.png"};
		for(String bubble : bubbles){
			Bitmap bm = loadAssetImg(am, bubble);
			if(bm != null){
				poiBubbles.put(bubble, bm);
			}
		}
	}
	
	public Bitmap getBubbles(String type){
		return poiBubbles.get(type);
	}
	
	/**
	 * Recycles every bitmap and then empties the three tile caches. The bubble map keeps its keys
	 * with null values, so getBubbles returns null until loadBubbles runs again. Replacing the
	 * value of an existing key while iterating does not change the map's structure, so the
	 * iterators stay valid.
	 */
	public void releaseAll() {
		Iterator<String> it = poiBubbles.keySet().iterator();
	    while (it.hasNext()) {
	        String key = it.next();
	        Bitmap tile = poiBubbles.get(key);
			if(tile != null){
				tile.recycle();
			}
			poiBubbles.put(key, null);
	    }
			
		it = tileCache.keySet().iterator();
	    while (it.hasNext()) {
	        String key = it.next();
	        Bitmap tile = tileCache.get(key);
			if(tile != null){
				tile.recycle();
			}
			tileCache.put(key, null);
	    }
	    tileCache.clear();
	    
	    it = tileCacheZoomIn.keySet().iterator();
	    while (it.hasNext()) {
	        String key = it.next();
	        Bitmap tile = tileCacheZoomIn.get(key);
			if(tile != null){
				tile.recycle();
			}
			tileCacheZoomIn.put(key, null);
	    }
	    tileCacheZoomIn.clear();
	    
	    it = tileCacheZoomOut.keySet().iterator();
	    while (it.hasNext()) {
	        String key = it.next();
	        Bitmap tile = tileCacheZoomOut.get(key);
			if(tile != null){
				tile.recycle();
			}
			tileCacheZoomOut.put(key, null);
	    }
	    tileCacheZoomOut.clear();
	}
	
	/**
	 * Keeps only the entries named in the current need lists. A tier whose list is null or empty
	 * is cleared completely, which after a load leaves just one tier cached. Entries are dropped
	 * without recycle, unlike in releaseAll.
	 */
	public void releaseUseLess(){
		if(tilesNeeded!=null && tilesNeeded.length > 0){
			Map<String, Bitmap> imageCacheTemp = new LinkedHashMap<String, Bitmap>();
			for(String tile : tilesNeeded){		
				if(tileCache.containsKey(tile)){
					imageCacheTemp.put(tile, tileCache.get(tile));
				}
				
			}
			tileCache.clear();
			if(!imageCacheTemp.isEmpty()){
				tileCache.putAll(imageCacheTemp);
			}
		}else{
			tileCache.clear();
		}
		
		if(tilesZoomInNeeded!=null && tilesZoomInNeeded.length > 0){
			Map<String, Bitmap> imageCacheTemp = new LinkedHashMap<String, Bitmap>();
			for(String tile : tilesZoomInNeeded){		
				if(tileCacheZoomIn.containsKey(tile)){
					imageCacheTemp.put(tile, tileCacheZoomIn.get(tile));
				}
			}
			tileCacheZoomIn.clear();
			if(!imageCacheTemp.isEmpty()){
				tileCacheZoomIn.putAll(imageCacheTemp);
			}
		}else{
			tileCacheZoomIn.clear();
		}
		
		if(tilesZoomOutNeeded!=null && tilesZoomOutNeeded.length > 0){
			Map<String, Bitmap> imageCacheTemp = new LinkedHashMap<String, Bitmap>();
			for(String tile : tilesZoomOutNeeded){		
				if(tileCacheZoomOut.containsKey(tile)){
					imageCacheTemp.put(tile, tileCacheZoomOut.get(tile));
				}
				
			}
			tileCacheZoomOut.clear();
			if(!imageCacheTemp.isEmpty()){
				tileCacheZoomOut.putAll(imageCacheTemp);
			}
		}else{
			tileCacheZoomOut.clear();
		}
	}
	
	/**
	 * Tiles already cached are skipped, so repeated calls during scrolling read only the newly
	 * visible tiles.
	 */
	public void loadMapTiles(float scale, RectF rectf){		
		if(am!=null){
			updateMapTilesNeed(scale, rectf);
			
			if(tilesNeeded!=null && tilesNeeded.length > 0){
				for(String tile : tilesNeeded){
					if(!tileCache.containsKey(tile)){
						Bitmap bitmap = loadAssetImg(am, tile);		
						if(bitmap != null){
							tileCache.put(tile, bitmap);
						}
					}
				}
			}	
			
			if(tilesZoomInNeeded!=null && tilesZoomInNeeded.length > 0){
				for(String tileXY : tilesZoomInNeeded){		
					if(!tileCacheZoomIn.containsKey(tileXY)){
						Bitmap bitmap = loadAssetImg(am, tileXY);		
						if(bitmap != null){
							tileCacheZoomIn.put(tileXY, bitmap);
						}
					}
				}
			}
			
			if(tilesZoomOutNeeded!=null && tilesZoomOutNeeded.length > 0){
				for(String tileXY : tilesZoomOutNeeded){		
					if(!tileCacheZoomOut.containsKey(tileXY)){
						Bitmap bitmap = loadAssetImg(am, tileXY);		
						if(bitmap != null){
							tileCacheZoomOut.put(tileXY, bitmap);
						}
					}
				}
			}
		}
	}
	
	public boolean isOriginCached(){
		return !tileCache.isEmpty();
	}
	
	public boolean isZoomInCached(){
		return !tileCacheZoomIn.isEmpty();
	}
	
	public boolean isZoomOutCached(){
		return !tileCacheZoomOut.isEmpty();
	}
	
	/**
	 * Tile (x, y) sits at x*tileSize*scale in scaled map pixels. Subtracting rectf.left/top gives
	 * its view position, and a tile is drawn when it overlaps the view. E.g. at scale 1 with left
	 * 1000, column 1 gives -488 > -512 and is drawn, while column 0 gives -1000 and is skipped.
	 */
	public void drawMapTile(Canvas canvas, float scale, RectF rectf){
		Matrix matrix = new Matrix();
		float _tileSize = tileSize * scale;
		for(int y = 0; y < COUNT_Y; y++){
			float _y = y*_tileSize-rectf.top;
			if(_y>-_tileSize && _y<rectf.height()){
				for(int x = 0; x < COUNT_X; x++){
					float _x = x*_tileSize-rectf.left;
					if(_x>-_tileSize && _x<rectf.width()){		
						Bitmap bm = tileCache.get(getTileFileName(x, y));
						if(bm != null){
							// At scale 1 the bitmap is drawn unscaled. Otherwise it is scaled
							// first and then translated, so the translation stays in view pixels.
							if(scale == 1){
								canvas.drawBitmap(bm, _x, _y, null);
							}else{
								matrix.reset();
								matrix.postScale(scale, scale);
								matrix.postTranslate(_x, _y);
								canvas.drawBitmap(bm, matrix, null);
							}				
						}
					}
				}
			}
		}	
	}
	
	public void drawZoomInMapTile(Canvas canvas, float scale, RectF rectf){
		Matrix matrix = new Matrix();
		// Tiles of this tier stand for three times the map area, so they are drawn at scale*3.
		float _tileSize = tileSize * scale * 3;
		for(int y = 0; y < COUNT_Y_ZOOM_IN; y++){
			float _y = y*_tileSize-rectf.top;
			if(_y>-_tileSize && _y<rectf.height()){
				for(int x = 0; x < COUNT_X_ZOOM_IN; x++){
					float _x = x*_tileSize-rectf.left;
					if(_x>-_tileSize && _x<rectf.width()){	
						Bitmap bm = tileCacheZoomIn.get(getZoomInTileFileName(x, y));
						if(bm != null){
							if(scale == 0){
								canvas.drawBitmap(bm, _x, _y, null);
							}else{
								matrix.reset();
								matrix.postScale(scale * 3, scale * 3);
								matrix.postTranslate(_x, _y);
								canvas.drawBitmap(bm, matrix, null);
							}				
						}
					}
				}
			}
		}	
	}
	
	public void drawZoomOutMapTile(Canvas canvas, float scale, RectF rectf){
		Matrix matrix = new Matrix();
		// Tiles of this tier stand for a third of the map area, so they are drawn at scale/3. At
		// scale 3 that factor is 1 and the bitmap is drawn directly.
		float _tileSize = tileSize * scale / 3;
		for(int y = 0; y < COUNT_Y_ZOOM_OUT; y++){
			float _y = y*_tileSize-rectf.top;
			if(_y>-_tileSize && _y<rectf.height()){
				for(int x = 0; x < COUNT_X_ZOOM_OUT; x++){
					float _x = x*_tileSize-rectf.left;
					if(_x>-_tileSize && _x<rectf.width()){		
						Bitmap bm = tileCacheZoomOut.get(getZoomOutTileFileName(x, y));
						if(bm != null){
							if(scale == 3){
								canvas.drawBitmap(bm, _x, _y, null);
							}else{
								matrix.reset();
								matrix.postScale(scale / 3, scale / 3);
								matrix.postTranslate(_x, _y);
								canvas.drawBitmap(bm, matrix, null);
							}				
						}
					}
				}
			}
		}	
	}
	
	private String getTileFileName(int column, int row) {
		// Indexes are row-major and start at 1; e.g. column 2, row 1 gives 1*12 + 2 + 1 = 15.
		int index = row * COUNT_X + column + 1;
		return "map1/Map6000px_" + index + ".jpg";
	}
	
	private String getZoomInTileFileName(int column, int row) {
		int index = row * COUNT_X_ZOOM_IN + column + 1;
		return "map0.3/Map2000px_" + index + ".jpg";
	}
	
	private String getZoomOutTileFileName(int column, int row) {
		int index = row * COUNT_X_ZOOM_OUT + column + 1;
		String fname;
		// Indexes up to 468 name "top" files. Later ones name "down" files numbered again from 1;
		// e.g. row 13, column 0 gives 469, which becomes down_01_1.
		if(index <= 468){
			fname = "map3/Map18000px_top_" + index + ".jpg";
		}else{
			fname = "map3/Map18000px_down_01_" + (index-468) + ".jpg";
		}
		return fname;
	}
	
	/**
	 * Uses the same visibility test and scale thresholds as the draw methods and MapLayer.draw.
	 * Only the chosen tier's list is filled, and the other two stay null.
	 */
	private void updateMapTilesNeed(float scale, RectF rectf){
		tilesNeeded = null;	
		tilesZoomInNeeded = null;
		tilesZoomOutNeeded = null;
		StringBuilder sb = new StringBuilder();
		if(scale > MapLayer.ZOOM_OUT_SCALE){ //(18000,12969)
			float _tileSize = tileSize * scale / 3;
			for(int y = 0; y < COUNT_Y_ZOOM_OUT; y++){
				float _y = y*_tileSize-rectf.top;
				if(_y>-_tileSize && _y<rectf.height()){
					for(int x = 0; x < COUNT_X_ZOOM_OUT; x++){
						float _x = x*_tileSize-rectf.left;
						if(_x>-_tileSize && _x<rectf.width()){		
							sb.append(",").append(getZoomOutTileFileName(x, y));
						}
					}
				}
			}
			if(sb.length() > 0){
				// Each name is written with a leading comma, so substring(1) drops the first one
				// before splitting. No tile names contain commas.
				tilesZoomOutNeeded = sb.toString().substring(1).split(",");
			}
		}else if(scale > MapLayer.ZOOM_IN_SCALE){ //(6000,4323)
			float _tileSize = tileSize * scale;
			for(int y = 0; y < COUNT_Y; y++){
				float _y = y*_tileSize-rectf.top;
				if(_y>-_tileSize && _y<rectf.height()){
					for(int x = 0; x < COUNT_X; x++){
						float _x = x*_tileSize-rectf.left;
						if(_x>-_tileSize && _x<rectf.width()){		
							sb.append(",").append(getTileFileName(x, y));
						}
					}
				}
			}
			if(sb.length() > 0){
				tilesNeeded = sb.toString().substring(1).split(",");
			}
		}else{ //(2000,1441)
			float _tileSize = tileSize * scale * 3;
			for(int y = 0; y < COUNT_Y_ZOOM_IN; y++){
				float _y = y*_tileSize-rectf.top;
				if(_y>-_tileSize && _y<rectf.height()){
					for(int x = 0; x < COUNT_X_ZOOM_IN; x++){
						float _x = x*_tileSize-rectf.left;
						if(_x>-_tileSize && _x<rectf.width()){	
							sb.append(",").append(getZoomInTileFileName(x, y));
						}
					}
				}
			}
			if(sb.length() > 0){
				tilesZoomInNeeded = sb.toString().substring(1).split(",");
			}
		}	
	}
}
