/*
 * Shows the text from the "mes" intent extra in one TextView, or an empty string when the Intent
 * or extra is missing.
 */
package com.e5e.jkbb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class ShowProfit extends Activity {

	private TextView showTxt =null;
	private String mes ="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_profit);
		showTxt = (TextView) findViewById(R.id.tvProfit);
		Intent recIntent = getIntent();
		if(recIntent!=null){
			String par = recIntent.getStringExtra("mes");
			if(par!=null) mes=par;
		}
		showTxt.setText(mes);
	}

}
