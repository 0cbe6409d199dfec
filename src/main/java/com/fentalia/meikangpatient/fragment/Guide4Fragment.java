/*
 * Shows the last guide page: after 500 ms it slides a hidden button down into view. Tapping the
 * button either records that the guide has been seen and opens the login screen, or just closes
 * the host activity.
 */
package com.fentalia.meikangpatient.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.activity.LoginActivity;

public class Guide4Fragment extends Fragment {
	private TextView textView;
	public Guide4Fragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_guide4, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getView is non-null here because onCreateView has already returned the inflated layout.
		this.textView = ((TextView) getView().findViewById(R.id.tvInNew));
		Handler handler = new Handler();
		// 延迟500毫秒后从上方滑入显示按钮
		Runnable showRunnable = new Runnable() {
			public void run() {
				// Y moves from -1 to 0 of the view's own height, so the button slides down from
				// one height above its final place over 500 ms.
				TranslateAnimation showAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0.0F);
				showAction.setDuration(500L);
				Guide4Fragment.this.textView.setAnimation(showAction);
				Guide4Fragment.this.textView.setVisibility(View.VISIBLE);
			}
		};
		handler.postDelayed(showRunnable, 500L);
		textView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				SharedPreferences settings = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
				// An absent first-use flag reads as "yes", so the first tap after a fresh install
				// takes the login path.
				if(settings.getString("isFirstUse20160601", "yes").equals("yes")){
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("isFirstUse20160601", "no");
					// commit writes synchronously, so the flag is stored before the login activity
					// starts and the host finishes.
					editor.commit();
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
					getActivity().finish();
				} else {
					// Once the flag is "no", a tap only closes the host activity.
					getActivity().finish();
				}
			}
		});
	}

}
