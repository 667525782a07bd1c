/*
 * Wraps the top bar: a back icon with its listener and visibility, and a title set from text or a
 * string resource id.
 */
package cyberia.hqm;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

final class LayoutTop {
	private final ImageView iconBack;
	private final TextView txtTitle;
	
	public LayoutTop(View layout,View.OnClickListener onBackClick){
		this.iconBack=(ImageView)layout.findViewById(R.id.iconBack);
		iconBack.setOnClickListener(onBackClick);
		this.txtTitle=(TextView)layout.findViewById(R.id.txtTitle);
	}
	
	public void setBackClickListener(View.OnClickListener onBackClick){
		iconBack.setOnClickListener(onBackClick);
	}
	
	public void setBackIconVisible(boolean visible){
		iconBack.setVisibility(visible?View.VISIBLE:View.GONE);
	}
	
	public void setTitle(CharSequence text){
		txtTitle.setText(text);
	}
	
	public void setTitle(String text){
		txtTitle.setText(text);
	}
	
	/**
	 * An int argument is read as a string resource id, not as text to show.
	 */
	public void setTitle(int resid){
		txtTitle.setText(resid);
	}
	
}
