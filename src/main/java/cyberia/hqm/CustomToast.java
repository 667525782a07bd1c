/*
 * Wraps one long Toast whose view is a custom TextView, centered by default. Each show call
 * replaces the text and shows the same Toast again, so a screen keeps one instance and can change
 * its position with setGravity.
 */
package cyberia.hqm;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

final class CustomToast {
	private final TextView toastView;
	private final Toast toast;

	public CustomToast(Context context) {
		toastView = (TextView) View.inflate(context, R.layout.layout_toast, null);
		toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(toastView);
		toast.setGravity(Gravity.CENTER, 0, 0);
	}

	public void setGravity(int gravity, int xOffset, int yOffset) {
		toast.setGravity(gravity, xOffset, yOffset);
	}
	
	public void show(int textResId) {
		toastView.setText(textResId);
		toast.show();
	}

	public void show(String text) {
		toastView.setText(text);
		toast.show();
	}

}
