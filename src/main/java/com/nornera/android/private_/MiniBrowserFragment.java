/*
 * Shows one page in an in-app WebView, with a thin progress bar, share and open-in-browser menu
 * items, and back navigation through the page history. newInstance stores the URL in the
 * arguments. onViewCreated loads it once onCreateView has built the WebView. Page start, finish
 * and progress callbacks drive the bar, and each page title becomes the activity title. The
 * WebView is paused, resumed and destroyed along with the fragment.
 */
package com.nornera.android.private_;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.nornera.android.R;
import com.nornera.android.log.LogTagUtils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MiniBrowserFragment extends BaseAdFragment {

	private static final String logTag = LogTagUtils.getTag(MiniBrowserFragment.class);
	private WebView webView;

	/**
	 * Creates an instance of mini browser fragment using a page URL.
	 * 
	 * @param url The URL to load.
	 * @return The fragment.
	 */
	public static MiniBrowserFragment newInstance(String url) {
		Bundle bundle = new Bundle();
		// onViewCreated reads the URL back under this key.
		bundle.putString("Url", url);

		MiniBrowserFragment miniBrowserFragment = new MiniBrowserFragment();
		miniBrowserFragment.setArguments(bundle);

		return miniBrowserFragment;
	}

	@Override
	public boolean handleBackPressed() {
		// Back first walks the web history. Only when there is none left does the press fall
		// through to the default, which does not consume it.
		if ((webView != null) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.handleBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this call onCreateOptionsMenu is never invoked.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.ilm_mini_browser_menu, menu);
	}

	@Nullable
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
            /*
            * The loading bar is added to the window's decor view
            */
			final ProgressBar progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
			// WebChromeClient reports progress from 0 to 100, which matches this maximum.
			progressBar.setMax(100);

			// The decor view is cast to FrameLayout. The bar is added there, above the content,
			// not inside the fragment's own view.
			final FrameLayout decorView = (FrameLayout) getActivity().getWindow().getDecorView();
			decorView.addView(progressBar,
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) DisplayUtils.dpToPx(getActivity(), 8)));
			// Positioning waits for a layout pass, because the content view's Y offset is known
			// only after layout.
			progressBar.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							/*
                            * Centers the loading bar on the top edge of the content view
                            */
							View content = decorView.findViewById(android.R.id.content);
							// Example: if 8 dp is 24 px and the content starts at 200 px, the
							// bar's Y is 200 minus 12, so it straddles the top edge of the
							// content.
							progressBar.setY(content.getY() - DisplayUtils.dpToPx(getActivity(), 8) / 2);

							// Removed after the first pass, so later layouts do not move the bar
							// again.
							progressBar.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						}
					});

			webView = new WebView(getActivity());
			webView.getSettings().setJavaScriptEnabled(true);
			// Page start shows the bar and page finish hides it. Setting a WebViewClient also
			// keeps link navigation inside this WebView.
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					progressBar.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					progressBar.setVisibility(View.VISIBLE);
				}
			});
			webView.setWebChromeClient(new WebChromeClient() {

				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					progressBar.setProgress(newProgress);
				}

				@Override
				public void onReceivedTitle(WebView view, String title) {
					getActivity().setTitle(title);
				}

			});

			return webView;
		} catch (Throwable throwable) {
			// On failure the error closes the activity and no view is returned, so webView may
			// stay null.
			logError(logTag, throwable);
		}
		return null;
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			// Destroys and clears the web view. The share and open actions assume it is still
			// non-null.
			webView.destroy();
			webView = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == R.id.ilm_action_share) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, webView.getTitle());
			shareIntent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
			startActivity(shareIntent);
		} else if (itemId == R.id.ilm_action_open_browser) {
			// Hands off the page currently shown, not the URL first loaded, so any navigation
			// since then is included.
			startActivity(IntentFactory.createOpenUrlIntent(getActivity(), webView.getUrl()));
		} else {
			// Unknown items go to the default handling; handled items return true.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the web view after the superclass, and resumes it before the superclass. The web
		// view is missing when onCreateView failed.
		if (webView != null) {
			webView.onPause();
		}
	}

	@Override
	public void onResume() {
		if (webView != null) {
			webView.onResume();
		}
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		String url = getArguments().getString("Url");
		// onViewCreated comes after onCreateView, which built the web view, so the page loads into
		// it.
		webView.loadUrl(url);
	}
}
