/*
 * Shows the details of one Youhui entry passed in the "entity" extra: title, subhead, publish
 * time, two cover images and a body built from the entry's JSON array of text and image blocks.
 * Opening it marks the entry read through youhuiDao and pushes the new unread count to the bottom
 * bar and to AppConstant.bottomNewHandler. Images come from the file cache when it has them,
 * otherwise from imgParser, which is finished in onDestroy. Body images are SuitHeightImageViews
 * that call back onSizeReset once their bitmap is known, so their height follows the image's
 * aspect ratio.
 */
package cyberia.hqm;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

import cyberia.hqm.data.Youhui;
import cyberia.hqm.parser.ImageParser1;
import cyberia.hqm.util.DensityUtil;
import cyberia.hqm.util.FileUtil;
import cyberia.hqm.util.JsonUtil;
import cyberia.hqm.util.MD5;
import cyberia.hqm.util.TimeUtil;

/**
 * 活动详情
 */
public final class TipActivity extends BaseActivity implements SuitHeightImageView.OnSizeResetListener {
    private TextView txtTitle1, txtTitle2, txtTime;
    private ImageView imgHead1, imgHead2;
    private LinearLayout layoutContent;
    private final ImageParser1 imgParser = new ImageParser1();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fav);
        setTitle(R.string.title_fav);

        txtTitle1 = (TextView) findViewById(R.id.txtTitle1);
        txtTitle2 = (TextView) findViewById(R.id.txtTitle2);
        txtTime = (TextView) findViewById(R.id.txtTime);
        imgHead1 = (ImageView) findViewById(R.id.imgHead1);
        imgHead2 = (ImageView) findViewById(R.id.imgHead2);
        layoutContent = (LinearLayout) findViewById(R.id.layoutContent);

        Youhui entity = (Youhui) getIntent().getSerializableExtra("entity");
        // A missing extra closes the screen at once, and nothing else runs.
        if (entity == null)
            finish();
        else {
            // 显示详情数据
            setContent(entity);

            // 取消未读
            youhuiDao.updateReadState(entity);

            // The count is read after the update, so it already excludes this entry; it is then
            // sent as the empty message's what code.
            int unreadCnt = youhuiDao.getUnreadCnt();
            bottom.updateIconNew(unreadCnt);
            AppConstant.bottomNewHandler.sendEmptyMessage(unreadCnt);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        imgParser.finish();
    }

    @Override
    public void onSizeReset(ImageView v, int imgWidth, int imgHeight) {
        // This is 10dp in pixels. It is used as the top margin and, taken four times, as the
        // horizontal space subtracted from the screen width.
        int margin_top = DensityUtil.dip2px(this, 10);

        // 建议校准一下尺寸，因为有些时候父View没有尺寸
        int view_width = v.getWidth() > 0 ? v.getWidth() : AppConstant.SCREEN_WIDTH - margin_top * 4;
        // Example: an unmeasured view (width 0) on a 720px screen, where 10dp is 20px, gets 720 -
        // 80 = 640px; a 400x300 image then gives 640 * 300 / 400 = 480px height.
        float view_height = (float) view_width * imgHeight / imgWidth;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(view_width, (int) view_height);

        params.topMargin = margin_top;
        // This replaces the MATCH_PARENT/WRAP_CONTENT params from createContentImg with fixed
        // pixel sizes, and it runs before the bitmap is drawn.
        v.setLayoutParams(params);
    }

    /**
     * 设置布局内容
     */
    private void setContent(Youhui entity) {
        txtTitle1.setText(entity.getTitle());
        txtTitle2.setText(entity.getSubhead());
        txtTime.setText("发布时间:" + TimeUtil.toDateString(entity.getAdd_time()));

        // 异步获取图片
        asyncSetImg(imgHead1, entity.getCover_img1());
        asyncSetImg(imgHead2, entity.getCover_img2());

        JSONArray json_data = null;
        // Malformed JSON is caught and leaves json_data null, so only the header parts are shown.
        try {
            json_data = new JSONArray(entity.getJson_data());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        if (json_data == null || json_data.length() <= 0)
            return;

        // Blocks are added in array order, and any type other than text or img is skipped. The
        // text margin depends on the array index, so a text at index 0 has none but a text after
        // an image at index 0 does.
        for (int i = 0; i < json_data.length(); i++) {
            String type = JsonUtil.getString(json_data, i, "type");
            String content = JsonUtil.getString(json_data, i, "content");

            if (type.equals("text")) {
                layoutContent.addView(createContentText(content, i > 0));
            } else if (type.equals("img")) {
                layoutContent.addView(createContentImg(content));
            }
        }
    }

    private TextView createContentText(String text, boolean margin_top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (margin_top)
            lp.topMargin = DensityUtil.dip2px(this, 10);

        TextView v = new TextView(this);
        v.setLayoutParams(lp);
        // Adds 4dp between lines with a multiplier of 1; the text size 14 is in sp.
        v.setLineSpacing(DensityUtil.dip2px(this, 4), 1f);
        v.setTextColor(getResources().getColor(R.color.gray));
        v.setTextSize(14);
        v.setText(text);
        return v;
    }

    private ImageView createContentImg(String imgUrl) {
        int margin_top = DensityUtil.dip2px(this, 10);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = margin_top;
        lp.gravity = Gravity.CENTER_HORIZONTAL;

        SuitHeightImageView v = new SuitHeightImageView(this);
        v.setLayoutParams(lp);
        // The view also forces CENTER_CROP again each time a bitmap is set.
        v.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Once the bitmap's size is known, onSizeReset in this activity resizes the view.
        v.setOnSizeResetListener(this);

        // 异步获取图片
        asyncSetImg(v, imgUrl);

        return v;
    }

    private void asyncSetImg(ImageView imgView, String imgUrl) {
        // The cache file name is derived from the URL, so the same URL maps to the same cached
        // file.
        String fileName = MD5.getMD5FileName(imgUrl);

        // An empty URL leaves the view unchanged. A cached file is decoded on the calling thread;
        // otherwise the URL is stored in the view's tag and the view is handed to imgParser.
        if (!TextUtils.isEmpty(imgUrl))
            if (FileUtil.getInstance().isFileExist(fileName)) {
                Bitmap bitmap = FileUtil.getInstance().loadImage(fileName);
                imgView.setImageBitmap(bitmap);
            } else {
                imgView.setTag(imgUrl);
                imgParser.loadBitmap(imgView);
            }
    }
}
