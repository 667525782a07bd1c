/*
 * Draws a map's POI layer onto a Canvas and hit-tests taps against it. It covers POI names, POI
 * icons, a popup for the focused POI, the user's location as a breathing ring with a dot and
 * optional accuracy label, and a zoom readout. State is shared between draw and the query and
 * update methods: the POI list, the focused and hot-selected POI, the location, and the popup
 * rectangle that draw records for isPoiLabelClicked. Every public method except the constructor,
 * setTypeFace and draw is synchronized on the instance. Positions convert from map to view space
 * as map * zoom minus the view rect's left/top.
 */
package cyberia.hqm.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;

import cyberia.hqm.R;
import cyberia.hqm.data.POI;

/**
 * POI内存绘制
 */
final class PoiLayer {

    /**
     * Text sizes in pixels for Paint.setTextSize; FONT_POPUP_SIZE also serves as the per-line
     * advance in popup labels, and FONT_LINE_WIDTH is the widest a POI name may render before it
     * wraps.
     */
    private final static float FONT_POPUP_SIZE = 30f;
    private final static float FONT_SIZE = 18f;
    private final static float FONT_LOCATE_HINT = 22f;
    private final static float FONT_LINE_WIDTH = 180f;//文本行宽度

    private ArrayList<POI> data = new ArrayList<POI>();
    /**
     * Icons keyed by POI type; getPoiIco substitutes key 0 for any type without an entry (such as
     * 1, 18 or 19).
     */
    private final SparseArray<Bitmap> poi_icons = new SparseArray<Bitmap>();
    private final Bitmap ico_locate_1;
    private final Bitmap ico_locate_2;
    private final NinePatch np_label;
    private final NinePatch np_label_arr;
    private final Bitmap poi_ico_want;
    /**
     * One colour per resource id, in the order given; drawTxtWithLimitWidth reads index 16, so the
     * constructor must get at least 17 ids.
     */
    private final int[] poi_colors;
    private final Paint paint;
    private final Paint pPopupTitle;
    private final Paint pLocationHint;

    /**
     * A null location means no marker is drawn and taps skip the location check.
     */
    private LocationConverterResult location;
    private boolean showLocateLabel;
    /**
     * Multiplier on the location ring diameter, set from outside through setLocationBreathScale to
     * animate it.
     */
    private float location_breath_scale = 1f;
    /**
     * POI whose icon is redrawn on top with a popup label; cleared by tapping it again or by
     * showing the location label.
     */
    private POI poi_current_focus;
    /**
     * Set only by setPoiSelection and not cleared by clearPoiSelection, so that POI's icon stays
     * visible at any zoom.
     */
    private POI poi_hot_selected;
    /**
     * View-space bounds of the last popup drawn by drawLabelNav; null until a popup is drawn after
     * each selection change.
     */
    private RectF poi_label_rect;

    public PoiLayer(Resources res, int[] poiTxtColorsResIds) {
        poi_icons.put(0, BitmapFactory.decodeResource(res, R.drawable.poi_0));
        poi_icons.put(2, BitmapFactory.decodeResource(res, R.drawable.poi_2));
        poi_icons.put(3, BitmapFactory.decodeResource(res, R.drawable.poi_3));
        poi_icons.put(4, BitmapFactory.decodeResource(res, R.drawable.poi_4));
        poi_icons.put(5, BitmapFactory.decodeResource(res, R.drawable.poi_5));
        poi_icons.put(6, BitmapFactory.decodeResource(res, R.drawable.poi_6));
        poi_icons.put(7, BitmapFactory.decodeResource(res, R.drawable.poi_7));
        poi_icons.put(8, BitmapFactory.decodeResource(res, R.drawable.poi_8));
        poi_icons.put(9, BitmapFactory.decodeResource(res, R.drawable.poi_9));
        poi_icons.put(10, BitmapFactory.decodeResource(res, R.drawable.poi_10));
        poi_icons.put(11, BitmapFactory.decodeResource(res, R.drawable.poi_11));
        poi_icons.put(12, BitmapFactory.decodeResource(res, R.drawable.poi_12));
        poi_icons.put(13, BitmapFactory.decodeResource(res, R.drawable.poi_13));
        poi_icons.put(14, BitmapFactory.decodeResource(res, R.drawable.poi_14));
        poi_icons.put(15, BitmapFactory.decodeResource(res, R.drawable.poi_15));
        poi_icons.put(16, BitmapFactory.decodeResource(res, R.drawable.poi_16));
        poi_icons.put(17, BitmapFactory.decodeResource(res, R.drawable.poi_17));
        poi_icons.put(20, BitmapFactory.decodeResource(res, R.drawable.poi_20));
        poi_icons.put(21, BitmapFactory.decodeResource(res, R.drawable.poi_21));
        poi_icons.put(22, BitmapFactory.decodeResource(res, R.drawable.poi_22));
        poi_icons.put(23, BitmapFactory.decodeResource(res, R.drawable.poi_23));
        poi_icons.put(24, BitmapFactory.decodeResource(res, R.drawable.poi_24));
        poi_icons.put(25, BitmapFactory.decodeResource(res, R.drawable.poi_25));
        poi_ico_want = BitmapFactory.decodeResource(res, R.drawable.poi_want);

        poi_colors = new int[poiTxtColorsResIds.length];
        for (int i = 0; i < poiTxtColorsResIds.length; i++) {
            poi_colors[i] = res.getColor(poiTxtColorsResIds[i]);
        }

        ico_locate_1 = BitmapFactory.decodeResource(res, R.drawable.point_01);
        ico_locate_2 = BitmapFactory.decodeResource(res, R.drawable.point_02);//呼吸环

        Bitmap bmp_label_1 = BitmapFactory.decodeResource(res, R.drawable.poi_label_1);
        // The nine-patch chunk stored in the decoded drawable lets the label background stretch to
        // fit the text.
        np_label = new NinePatch(bmp_label_1, bmp_label_1.getNinePatchChunk(), null);

        Bitmap bmp_label_2 = BitmapFactory.decodeResource(res, R.drawable.poi_label_2);
        np_label_arr = new NinePatch(bmp_label_2, bmp_label_2.getNinePatchChunk(), null);

        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(FONT_SIZE);
        paint.setAntiAlias(true);

        pPopupTitle = new Paint();
        pPopupTitle.setColor(Color.WHITE);
        pPopupTitle.setTextSize(FONT_POPUP_SIZE);
        pPopupTitle.setAntiAlias(true);

        pLocationHint = new Paint();
        pLocationHint.setColor(Color.WHITE);
        pLocationHint.setTextSize(FONT_LOCATE_HINT);
        pLocationHint.setAntiAlias(true);
    }

    public void setTypeFace(Typeface typeface) {
        paint.setTypeface(typeface);
    }

    public synchronized void setLocation(LocationConverterResult location) {
        this.location = location;
    }

    public synchronized void setShowLocateLabel(boolean showLocateLabel) {
        this.showLocateLabel = showLocateLabel;
        // Only one popup shows at a time: enabling the location label drops the POI focus.
        if (showLocateLabel) {
            clearPoiSelection();
        }
    }

    public synchronized boolean isShowLocationText() {
        return showLocateLabel;
    }

    public synchronized Point getLocateMapPoint() {
        // Null when the label is hidden or there is no location; the map coordinates are truncated
        // to int.
        return showLocateLabel && location != null ? new Point((int) location.map_x, (int) location.map_y) : null;
    }

    public synchronized float getLocationBreathScale() {
        return location_breath_scale;
    }

    public synchronized void setLocationBreathScale(float scale) {
        this.location_breath_scale = scale;
    }

    public synchronized void importPoiData(ArrayList<POI> data) {
        // The list is kept by reference, and draw and the hit tests iterate it directly.
        this.data = data;

        double max_lng = 0;
        double max_lat = 0;
        double min_lng = 0;
        double min_lat = 0;
        for (POI poi : data) {
            if (max_lng == 0) {
                max_lng = poi.getLng();
            }
            if (min_lng == 0) {
                min_lng = poi.getLng();
            }
            if (max_lat == 0) {
                max_lat = poi.getLat();
            }
            if (min_lat == 0) {
                min_lat = poi.getLat();
            }
            max_lng = Math.max(max_lng, poi.getLng());
            min_lng = Math.min(min_lng, poi.getLng());
            max_lat = Math.max(max_lat, poi.getLat());
            min_lat = Math.min(min_lat, poi.getLat());
        }
    }

    //==============================================================================================
    //命中测试
    //==============================================================================================

    /**
     * 点击测试，返回命中的Point对象地图坐标。
     */
    public synchronized Point checkClicked(float zoom, RectF viewRect, float x, float y) {
        //我的位置
        if (location != null) {
            // Screen distance from the tap to the marker, e.g. zoom 2, map_x 100, left 50 puts the
            // marker at 150, so a tap at x=160 gives -10.
            float offset_x = zoom * location.map_x - viewRect.left - x;
            float offset_y = zoom * location.map_y - viewRect.top - y;
            // A hit is a tap inside an 18 px box either side of the marker on both axes.
            if (Math.abs(offset_x) < 18f && Math.abs(offset_y) < 18f) {
                setShowLocateLabel(!showLocateLabel);
                return new Point((int) location.map_x, (int) location.map_y);
            }
            // Any tap off the marker hides the location label, then falls through to the POI
            // check.
            showLocateLabel = false;
        }
        //POI图标
        for (POI poi : data) {
            if (isPoiIcoVisible(zoom, viewRect, poi)) {
                Bitmap ico = poi.isWant() ? poi_ico_want : getPoiIco(poi.getType());
                // The hit box matches the icon and anchoring used in drawPOI: type 23 icons are
                // drawn centred, the others bottom-centred.
                RectF ico_rect = new RectF(0, 0, ico.getWidth(), ico.getHeight());
                // For a 40x50 icon at screen (150,300) the box spans x 130..170 and y 250..300; a
                // type 23 icon spans y 275..325. Integer division halves odd sizes downward.
                ico_rect.offsetTo(poi.getX() * zoom - viewRect.left - ico.getWidth() / 2, poi.getY() * zoom - viewRect.top - (poi.getType() == 23 ? ico.getHeight() / 2 : ico.getHeight()));
                if (ico_rect.contains(x, y)) {
                    // Tapping the focused POI again toggles its focus off; the POI's map point is
                    // returned either way.
                    if (poi_current_focus == poi) {
                        clearPoiSelection();
                    } else {
                        poi_current_focus = poi;
                    }
                    return new Point(poi.getX(), poi.getY());
                }
            }
        }
        // A miss returns null and leaves the POI focus as it was.
        return null;
    }

    public synchronized void setPoiSelection(POI source) {
        poi_current_focus = source;
        // Dropping the old popup rect stops isPoiLabelClicked from matching it before the next
        // draw records a new one.
        poi_label_rect = null;

        showLocateLabel = false;
        poi_hot_selected = source;
    }

    public synchronized void clearPoiSelection() {
        poi_current_focus = null;
        // poi_hot_selected is left set, so the last POI chosen through setPoiSelection keeps its
        // icon visible.
        poi_label_rect = null;
    }

    /**
     * 获得当前某个点位是否命中POI Label（分多行显示时）
     */
    public synchronized boolean isPoiLabelClicked(float x, float y) {
        if (poi_label_rect != null) {
            // Compares view-space coordinates against the rect recorded by the last drawLabelNav.
            return poi_label_rect.contains(x, y);
        }
        return false;
    }

    public synchronized POI getSelectedPOI() {
        return poi_current_focus;
    }


    /**
     * 绘制所有层标记
     *
     * @param canvas 画布
     * @param zoom   缩放级别
     * @param view   可视范围
     */
    public void draw(Canvas canvas, final float zoom, final RectF view) {

        //绘制POI
        for (POI poi : data) {
            // Names are drawn first so the icons drawn next cover them; the focused POI gets a
            // popup instead of a name.
            if (poi != null && poi.inViewRect(zoom, view)) {
                if (poi_current_focus != poi) {
                    // A name appears only once zoom reaches its name_priority and the name is
                    // non-empty.
                    if (poi.getName_priority() <= zoom && !TextUtils.isEmpty(poi.getName())) {//文字层优先级
                        drawPOI(canvas, zoom, view, poi, true, false, false);
                    }
                }
            }
        }
        for (POI poi : data) {//图标层
            if (isPoiIcoVisible(zoom, view, poi)) {
                drawPOI(canvas, zoom, view, poi, false, true, false);
            }
        }
        //选中层
        if (poi_current_focus != null && poi_current_focus.inViewRect(zoom, view)) {
            // The focused POI's icon is drawn a second time, above the others, together with its
            // popup.
            drawPOI(canvas, zoom, view, poi_current_focus, false, true, true);
        }
        //位置气泡
        if (location != null) {
            float offset_y = zoom * location.map_y - view.top;
            float offset_x = zoom * location.map_x - view.left;
            // The marker is drawn only when its screen position is strictly inside the view
            // bounds.
            if (offset_y > 0 && offset_y < view.height() && offset_x > 0 && offset_x < view.width()) {
                // Ring diameter in pixels, e.g. map_deviation 30, zoom 1, breath 1 gives 60.
                float scale = location.map_deviation * zoom * location_breath_scale * 2;
                drawIconAnchorCenterScale(canvas, offset_x, offset_y, ico_locate_2, scale);

                // The inner dot is drawn when the deviation is at most 50, or when the ring is
                // narrower than the dot.
                if (location.map_deviation <= 50 || scale < ico_locate_1.getWidth()) {
                    drawIconAnchorCenter(canvas, offset_x, offset_y, ico_locate_1);
                }
                if (showLocateLabel) {
                    PointF p = location.getViewPosition(zoom, view);
                    if (location.isInAccurateArea()) {
                        drawLabel(canvas, p.x, p.y, "我的位置（精确到" + location.getDeviationMeters() + "米）");
                    } else {
                        drawLabel(canvas, p.x, p.y, "我的位置（精确到" + location.getDeviationMeters() + "米）", "本区域不支持精确定位,仅供参考");
                    }

                }
            }
        }

        // Gray leaks only into this zoom readout, because drawTxtWithLimitWidth sets the paint
        // colour again before every name.
        paint.setColor(Color.GRAY);
        canvas.drawText(zoom + "x", 10, 28, paint);
    }

    private void drawPOI(Canvas canvas, float zoom, RectF view, POI poi, boolean showTxt, boolean showIco, boolean showLabel) {
        PointF p = poi.getViewPosition(zoom, view);
        if (showTxt) {
            // The name starts 5 px below the anchor, so its first baseline sits 23 px below it.
            drawTxtWithLimitWidth(canvas, p.x, p.y + 5, poi.getName(), poi.getType());
        }
        Bitmap ico = poi.isWant() ? poi_ico_want : getPoiIco(poi.getType());
        if (showIco) {
            // Type 23 icons are centred on the point; all other types sit above it,
            // bottom-centred.
            if (poi.getType() == 23) {
                drawIconAnchorCenter(canvas, p.x, p.y, ico);
            } else {
                drawIconAnchorBottomCenter(canvas, p.x, p.y, ico, 1f);
            }
        }
        if (showLabel) {
            // The popup's bottom edge sits at the icon's top edge.
            drawLabelNav(canvas, p.x, p.y - ico.getHeight(), poi.getName());
        }
    }

    private boolean isPoiIcoVisible(float zoom, RectF view, POI poi) {
        // An icon shows when zoom reaches the POI's priority, when the POI is marked want, or when
        // its hmap id matches the hot selection.
        return poi != null && poi.inViewRect(zoom, view) &&
                (poi.getPriority() <= zoom ||
                        poi.isWant() ||
                        (poi_hot_selected != null && poi.getPoi_hmap_id() == poi_hot_selected.getPoi_hmap_id()));
    }

    private Bitmap getPoiIco(int type) {
        Bitmap ico = poi_icons.get(type);
        if (ico == null) {
            ico = poi_icons.get(0);
        }
        return ico;
    }

    private void drawIconAnchorCenter(Canvas canvas, float x, float y, Bitmap icon) {
        if (icon != null) {
            canvas.drawBitmap(icon, x - icon.getWidth() / 2, y - icon.getHeight() / 2, null);
        }
    }

    private void drawIconAnchorCenterScale(Canvas canvas, float x, float y, Bitmap icon, float scale) {
        // The scale argument is the target width in pixels, and rings under 40 px are skipped.
        if (icon != null && scale >= 40) {
            int w = icon.getWidth();
            int h = icon.getHeight();
            // E.g. an 80 px wide bitmap with a target of 120 scales by 1.5, and dx/dy centre the
            // scaled size on (x, y).
            float actually_scale = scale / w;

            float dx = x - w * actually_scale / 2;
            float dy = y - h * actually_scale / 2;
            if (actually_scale == 1f) {
                canvas.drawBitmap(icon, dx, dy, null);
            } else if (actually_scale >= 0) {
                Matrix m = new Matrix();
                m.postScale(actually_scale, actually_scale);
                m.postTranslate(dx, dy);
                canvas.drawBitmap(icon, m, null);
            }
        }
    }

    private void drawIconAnchorBottomCenter(Canvas canvas, float x, float y, Bitmap icon, float scale) {
        if (icon != null) {
            float dx = x - icon.getWidth() * scale / 2;
            // Bottom-centre anchoring: the bitmap's bottom edge lands on y, and it is centred
            // horizontally on x.
            float dy = y - icon.getHeight() * scale;
            if (scale == 1f) {
                canvas.drawBitmap(icon, dx, dy, null);
            } else {
                Matrix m = new Matrix();
                m.postScale(scale, scale);
                m.postTranslate(dx, dy);
                canvas.drawBitmap(icon, m, null);
            }
        }
    }

    private void drawLabel(final Canvas canvas, final float rc_x, final float rc_clientTop, String title) {
        final int PADDING = 10;
        final int HEIGHT = 94;
        // E.g. 200 px of text gives a 220x94 box with its bottom at rc_clientTop, centred on rc_x.
        RectF rect = new RectF(0, 0, pPopupTitle.measureText(title) + PADDING + PADDING, HEIGHT);
        rect.offsetTo(rc_x - rect.width() / 2, rc_clientTop - rect.height());
        np_label.draw(canvas, rect);

        // The baseline is 58 px below the box top: 28 px of top inset plus one popup font size.
        canvas.drawText(title, rect.left + PADDING, rect.top + 28 + FONT_POPUP_SIZE, pPopupTitle);
    }

    private void drawLabel(final Canvas canvas, final float rc_x, final float rc_clientTop, String line_1, String line_2) {
        final int PADDING = 10;
        final int PADDING_LINE = 8;
        final int HEIGHT = 124;

        float line_1_width = pPopupTitle.measureText(line_1);
        float line_2_width = pLocationHint.measureText(line_2);
        // The box fits the wider of the two lines plus 10 px padding on each side; its height is
        // fixed at 124.
        float max_width = Math.max(line_1_width, line_2_width) + PADDING + PADDING;

        RectF rect = new RectF(0, 0, max_width, HEIGHT);
        rect.offsetTo(rc_x - rect.width() / 2, rc_clientTop - rect.height());
        np_label.draw(canvas, rect);

        canvas.drawText(line_1, rect.centerX() - line_1_width / 2, rect.top + 28 + FONT_POPUP_SIZE, pPopupTitle);
        // The second baseline is 30 + 8 + 22 below the first line's top offset, and both lines are
        // centred in the box.
        canvas.drawText(line_2, rect.centerX() - line_2_width / 2, rect.top + 28 + FONT_POPUP_SIZE + PADDING_LINE + FONT_LOCATE_HINT, pLocationHint);
    }

    private void drawLabelNav(final Canvas canvas, final float rc_x, final float rc_clientTop, String title) {
        final int LINE_WIDTH = 300;//最大宽度

        ArrayList<String> lines = new ArrayList<String>();
        measureTextLine(lines, title, LINE_WIDTH, pPopupTitle);
        if (!lines.isEmpty()) {

            // Text block height is one popup font size per line, e.g. 2 lines take 60 px.
            float text_y = FONT_POPUP_SIZE * lines.size();
            // Wrapped text uses the full 300 px limit as its width; a single line uses its
            // measured width.
            float text_x = lines.size() > 1 ? LINE_WIDTH : pPopupTitle.measureText(title);
            // E.g. a 2-line name gives a 346x124 box: 10 px left inset and 36 px extra on the
            // width, 28 px top inset and 36 px extra on the height.
            poi_label_rect = new RectF(0, 0, 10 + text_x + 36, 28 + text_y + 36);
            poi_label_rect.offsetTo(rc_x - poi_label_rect.width() / 2, rc_clientTop - poi_label_rect.height());
            np_label_arr.draw(canvas, poi_label_rect);

            float rx = poi_label_rect.left + 10;
            float ry = poi_label_rect.top + 28;
            for (String line : lines) {
                ry += FONT_POPUP_SIZE;
                canvas.drawText(line, rx, ry, pPopupTitle);
            }
        }
    }


    /**
     * Wraps a POI name to FONT_LINE_WIDTH and draws each line horizontally centred on rc_x,
     * advancing the baseline by FONT_SIZE per line.
     */
    private void drawTxtWithLimitWidth(final Canvas canvas, final float rc_x, float rc_clientTop, String title, int type) {
        ArrayList<String> lines = new ArrayList<String>();
        measureTextLine(lines, title, FONT_LINE_WIDTH, paint);
        if (!lines.isEmpty()) {
            paint.setColor(poi_colors[16]);
            for (String line : lines) {
                rc_clientTop += FONT_SIZE;
                float rx = rc_x - paint.measureText(line) / 2;
                canvas.drawText(line, rx, rc_clientTop, paint);
            }
        }
    }

    /**
     * 测试木有换行符的文字。按长度截断后，放入 lines 集合
     */
    private void measureTextLine(ArrayList<String> lines, String text, float max_width, Paint pixel_converter) {
        // Appends the pieces of text to lines in order; null or empty text adds nothing, so
        // callers draw nothing.
        if (!TextUtils.isEmpty(text)) {
            float len = pixel_converter.measureText(text);
            if (len <= max_width) {
                lines.add(text);
            } else {
                // Breaks at the first space, e.g. an over-long "North Gate Hall" emits "North" and
                // recurses on "Gate Hall".
                if (text.contains(" ")) {//先尝试优先以空格断开
                    int i = text.indexOf(" ");
                    // A leading space (index 0) keeps the whole text as one line, which avoids
                    // adding an empty line.
                    if (i > 0 && i < text.length()) {
                        String line_p = text.substring(0, i);
                        lines.add(line_p);
                        measureTextLine(lines, text.substring(i + 1), max_width, pixel_converter);
                    } else {
                        lines.add(text);
                    }
                } else {
                    //按文本行宽度与总宽度的比值估算截断的字符数
                    int i = (int) (max_width / len * text.length());
                    // An estimate of 0, when one char is wider than max_width, keeps the text
                    // unsplit, which also ends the recursion.
                    if (i > 0 && i < text.length()) {
                        String line_p = text.substring(0, i);
                        lines.add(line_p);
                        measureTextLine(lines, text.substring(i), max_width, pixel_converter);
                    } else {
                        lines.add(text);
                    }
                }
            }
        }
    }
}
