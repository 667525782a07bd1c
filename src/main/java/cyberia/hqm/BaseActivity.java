/*
 * Base for every screen: it owns a shared frame with a top bar, a bottom tab bar and a content
 * container. The setContentView overloads place a subclass's layout inside the container, so
 * subclasses must call super.onCreate before setContentView or setTitle. A tab click records the
 * tab in MainActivity.FOCUS_TAB_IDX, starts MainActivity and closes this screen. Pause and resume
 * are also reported to StatService.
 */
package cyberia.hqm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mobstat.StatService;

import cyberia.hqm.data.YouhuiDao;

class BaseActivity extends Activity {
	protected LayoutTop top;
	protected LayoutBottom bottom; 
	protected FrameLayout container;
	protected final YouhuiDao youhuiDao = new YouhuiDao(this);
	
	private OnClickListener onClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tab0:
				MainActivity.FOCUS_TAB_IDX = 0;
				break;
			case R.id.tab1:
				MainActivity.FOCUS_TAB_IDX = 1;
				break;
			case R.id.tab2:
				MainActivity.FOCUS_TAB_IDX = 2;
				break;
			}
			// Ids other than the three tabs leave the index unchanged but still start MainActivity
			// and finish.
			startActivity(new Intent(getApplicationContext(), MainActivity.class));
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Calls super directly because this class's own setContentView needs container, which does
		// not exist yet at this point.
		super.setContentView(R.layout.activity_base);
		
		top = new LayoutTop(findViewById(R.id.top), onClick);
		bottom = new LayoutBottom(findViewById(R.id.bottom), onClick);
		// Tab 2 is the default; subclasses such as HotDetailActivity change it after
		// super.onCreate.
		bottom.setSelection(2);
		bottom.updateIconNew(youhuiDao.getUnreadCnt()); // 显示优惠图标
		container = (FrameLayout) findViewById(R.id.container);
	}

	public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
	
	/**
	 * The title goes to the top bar, not to the window.
	 */
	public void setTitle(CharSequence title) {
		top.setTitle(title);
	}

	public void setTitle(int titleId) {
		top.setTitle(titleId);
	}
    
    public void setContentView(int layoutResID) {
    	container.removeAllViews();
    	container.addView(View.inflate(this, layoutResID, null));
    }
    
    public void setContentView(View view, ViewGroup.LayoutParams params) {
    	container.removeAllViews();
    	container.addView(view, params);
    }
    
    public void setContentView(View view) {
    	container.removeAllViews();
    	container.addView(view);
    }

}
