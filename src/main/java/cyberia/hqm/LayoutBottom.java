/*
 * Wraps the three-tab bottom bar. All three tabs share the listener passed in, setSelection
 * highlights one tab and records its index, and updateIconNew shows or hides a count badge.
 */
package cyberia.hqm;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

final class LayoutBottom{
	private final ImageView tab0, tab1, tab2;
	/**
	 * Stays 1 until setSelection is first called.
	 */
	private int curFocusIdx=1;
	private final TextView txtNew;
	
	public LayoutBottom(View layout,View.OnClickListener onTabClick){
		this.tab0=(ImageView)layout.findViewById(R.id.tab0);
		this.tab1=(ImageView)layout.findViewById(R.id.tab1);
		this.tab2=(ImageView)layout.findViewById(R.id.tab2);
		tab0.setOnClickListener(onTabClick);
		tab1.setOnClickListener(onTabClick);
		tab2.setOnClickListener(onTabClick);
		this.txtNew=(TextView)layout.findViewById(R.id.txtNew);
		txtNew.setVisibility(View.GONE);
	}
	
	public int getCurFocusIdx(){
		return curFocusIdx;
	}
	
	/**
	 * Resets every tab first so only one stays highlighted. An index outside 0 to 2 leaves no tab
	 * highlighted but is still stored.
	 */
	public void setSelection(int idx){
		tab0.setBackgroundResource(R.drawable.bottom_2_repeat);
		tab1.setBackgroundResource(R.drawable.bottom_2_repeat);
		tab2.setBackgroundResource(R.drawable.bottom_2_repeat);
		
		tab0.setImageResource(R.drawable.nav_0);
		tab1.setImageResource(R.drawable.nav_1);
		tab2.setImageResource(R.drawable.nav_2);
		switch (idx) {
			case 0:
				tab0.setBackgroundResource(R.drawable.bottom_1_repeat);
				tab0.setImageResource(R.drawable.nav_0_focus);
				break;
			case 1:
				tab1.setBackgroundResource(R.drawable.bottom_1_repeat);
				tab1.setImageResource(R.drawable.nav_1_focus);
				break;
			case 2:
				tab2.setBackgroundResource(R.drawable.bottom_1_repeat);
				tab2.setImageResource(R.drawable.nav_2_focus);
				break;
			default:
				break;
		}
		curFocusIdx=idx;
	}
	
	public void updateIconNew(int newCnt){
		// A count of zero or less hides the badge.
		if(newCnt>0){
			txtNew.setVisibility(View.VISIBLE);
			txtNew.setText(""+newCnt);
		}else{
			txtNew.setVisibility(View.GONE);
		}
	}
	
}
