/*
 * Collects a rating from a radio group, a suggestion and contact text. Before sending, it checks
 * that the suggestion is not empty and that the network is available. It then posts the data
 * through HttpUtil on an AsyncTask. The post counts as successful only if the reply is exactly
 * "1", in which case the screen shows a toast and closes.
 */
package cyberia.hqm;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.RadioGroup;

import cyberia.hqm.util.ConnectionUtil;
import cyberia.hqm.util.HttpUtil;

public final class FeedbackActivity extends BaseActivity implements OnClickListener {
	private final ConnectionUtil networkStatus = new ConnectionUtil();
	private RadioGroup radioGroup1;
	private EditText inputSuggestion;
	private EditText inputContact;
	private CustomToast toast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.btn_feedback);
		setContentView(R.layout.activity_feedback);
		radioGroup1 = (RadioGroup) findViewById(R.id.radioGroup1);
		inputSuggestion = (EditText) findViewById(R.id.inputSuggestion);
		inputContact = (EditText) findViewById(R.id.inputContact);
		findViewById(R.id.btnSubmit).setOnClickListener(this);
		toast = new CustomToast(this);
		toast.setGravity(Gravity.BOTTOM, 0, 200);
	}
	
	// 提交使用建议
	@Override
	public void onClick(View v) {
		// Turns the checked button's id into a 1-based rating, which relies on the radio ids being
		// consecutive from radio0: radio0 gives 1, and radio0+1 gives 2. With nothing checked the
		// id is -1.
		int val = radioGroup1.getCheckedRadioButtonId() - R.id.radio0 + 1;
		String content = inputSuggestion.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			toast.show(R.string.submit_fail_empty);
		} else if (!networkStatus.isNetworkEnable(this)) {
			toast.show(R.string.submit_fail);
		} else {
			// The contact text is joined onto the suggestion after "<br>" and a label, so the
			// server receives two strings: the rating and the combined text.
			new SuggestionTask().execute("" + val, content + "<br>联系方式：" + inputContact.getText().toString().trim());
		}
	}

	private class SuggestionTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			String response = HttpUtil.postSuggestion(params[0], params[1]);
			// isEmpty also covers a null reply before equals is called.
			return !TextUtils.isEmpty(response) && response.equals("1");
		}

		@Override
		protected void onPostExecute(Boolean feedbackSucceeded) {
			toast.show(feedbackSucceeded ? R.string.submit_success : R.string.submit_fail);
			// On failure the screen stays open with the input kept, so the user can send again.
			if (feedbackSucceeded) finish();
		}
		
	}

}
