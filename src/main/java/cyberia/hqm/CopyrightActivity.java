package cyberia.hqm;

import android.os.Bundle;

public final class CopyrightActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_copyright);
	}

}
