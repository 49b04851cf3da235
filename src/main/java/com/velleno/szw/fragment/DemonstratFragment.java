/*
 * Hosts a WebView that loads a demonstration page chosen by the app language, with a horizontal
 * progress dialog during loads and a reload button. initData configures the WebView and then
 * either loads at once or, when checkConn returns 2 and MainActivity.allowMobNet is false, asks
 * first. Confirming loads the page and sets allowMobNet, so later checks skip the prompt.
 * webClient records a failed load in isShowErrorPage, and onHiddenChanged uses that flag to retry,
 * through the same prompt, when the fragment is shown again.
 */
package com.velleno.szw.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.velleno.szw.R;
import com.velleno.szw.activity.MainActivity;
import com.velleno.szw.util.DoubleClickAble;
import com.velleno.szw.util.LanguageTypeUtils;
import com.velleno.szw.util.NetConnUtil;

/**
 * 导览页
 */
public class DemonstratFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Created on the first progress value below 100 and set back to null at 100, so each load gets
	 * a fresh dialog.
	 */
	private ProgressDialog dialog = null;
	/**
	 * Used until initData reads the language the app has set.
	 */
	private LanguageTypeUtils.LanguageType languageType = LanguageTypeUtils.LanguageType.SIMPLIFIED_CHINESE;

	private SlidingMenu mSlidingMenu;
	private TextView mTitle;
	private ImageView mLeftBtn;
	private ImageView mRightBtn;
	private WebView webView;

	/**
	 * Set by onReceivedError and cleared in onHiddenChanged before its retry.
	 */
	private boolean isShowErrorPage =false;
	private NetConnUtil netConn;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_demonstart, container,
				false);
		mLeftBtn = (ImageView) view.findViewById(R.id.iv_left_back);
		mTitle = (TextView) view.findViewById(R.id.tv_top_title);
		mRightBtn = (ImageView) view.findViewById(R.id.iv_right_back);

		mLeftBtn.setBackgroundResource(R.drawable.top_menu_left_selector);
		mRightBtn.setBackgroundResource(R.drawable.title_refresh_selector);

		mLeftBtn.setOnClickListener(this);
		mRightBtn.setOnClickListener(this);

		webView = (WebView) view.findViewById(R.id.activity_webview);
		return view;
	}

	@Override
	protected void initData() {

		mTitle.setText(getString(R.string.demonstrat_center));

		languageType = LanguageTypeUtils.initLanguageActivity(getActivity()
				.getApplicationContext());

		mSlidingMenu = ((MainActivity) mActivity).getmSlidingMenu();

		WebSettings setting = webView.getSettings();
		setSettings(setting);
		webView.setWebViewClient(webClient);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress 100 closes the dialog; any lower value creates it or updates it.
				if (newProgress == 100) {
					closeDialog(newProgress);
				} else {
					openDialog(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}

			private void openDialog(int newProgress) {
				if (dialog == null) {
					dialog = new ProgressDialog(getActivity());
					dialog.setTitle(getString(R.string.loading));
					dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					dialog.setProgress(newProgress);
					dialog.show();
				} else {
					dialog.setProgress(newProgress);
				}
			}

			private void closeDialog(int newProgress) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// Also after the back key dismissed it: the next load shows a new one.
				dialog = null;
			}
		});

		//首次加载需要检查网络
		netConn = new NetConnUtil(mActivity);
		// If the user cancels, nothing loads until the reload button, which calls initWebViewData
		// without this check, or until a later retry after a load error.
		if(2==netConn.checkConn()&&!((MainActivity)mActivity).allowMobNet){
			new AlertDialog.Builder(mActivity)
					.setTitle(getString(R.string.dialog_net_check_title))
					.setMessage(getString(R.string.dialog_net_check_message))
					.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which){
									initWebViewData();
									((MainActivity)mActivity).allowMobNet=true;
								}
							})
					.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which){
								}
							})
					.setCancelable(false)
					.show();
		}else{
			initWebViewData();
		}
	}

	private void initWebViewData() {
		// Languages other than the three checked here load no page at all.
		if (languageType == LanguageTypeUtils.LanguageType.ENGLISH_K) {
			// 英文页面
			webView.loadUrl("http://demo.example/en/app");
		} else if (languageType == LanguageTypeUtils.LanguageType.SIMPLIFIED_CHINESE || languageType == (LanguageTypeUtils.LanguageType.TRADITIONAL_CHINESE)) {
			webView.loadUrl("http://demo.example/app");
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks that DoubleClickAble counts as a fast repeat are ignored, so the menu toggle or
		// reload does not run twice.
		if(!DoubleClickAble.isFastDoubleClick()){
			switch (v.getId()) {
				case R.id.iv_left_back:
					// menu
					if (mSlidingMenu.isSecondaryMenuShowing()) {
						mSlidingMenu.showContent();
					} else {
						mSlidingMenu.showSecondaryMenu();
					}
					break;
				case R.id.iv_right_back:
					// 重新刷新页面
					webView.clearHistory();
					initWebViewData();
					break;
			}
		}
	}

	@SuppressLint("NewApi")
	private void setSettings(WebSettings setting) {
		// JavaScript, DOM storage and the database are enabled. Pinch zoom uses the built-in
		// controls with the on-screen buttons hidden, and the wide viewport with overview mode
		// fits the page to the screen width.
		setting.setJavaScriptEnabled(true);
		setting.setBuiltInZoomControls(true);
		setting.setDisplayZoomControls(false);
		setting.setSupportZoom(true);
		setting.setDomStorageEnabled(true);
		setting.setDatabaseEnabled(true);
		setting.setLoadWithOverviewMode(true);
		setting.setUseWideViewPort(true);
	}

	/**
	 * Only records the failure; the WebView keeps its own error page until a retry.
	 */
	WebViewClient webClient = new WebViewClient() {
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			isShowErrorPage = true;
		}
	};

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Retries only when becoming visible after a failed load. The flag is cleared first, so
		// one error leads to at most one retry.
		if(!hidden&&isShowErrorPage){
			isShowErrorPage = false;//网页加载失败才需要中断
			//判断网络，根据有无网络重新加载页面
			if(2==netConn.checkConn()&&!((MainActivity)mActivity).allowMobNet){
				new AlertDialog.Builder(mActivity)
						.setTitle(getString(R.string.dialog_net_check_title))
						.setMessage(getString(R.string.dialog_net_check_message))
						.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which){
								initWebViewData();
								((MainActivity)mActivity).allowMobNet=true;
							}
						})
						.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which){
							}
						})
						.setCancelable(false)
						.show();
			}else{
				initWebViewData();
			}
		}
	}
}
