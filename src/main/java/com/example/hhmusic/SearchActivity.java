/*
 * Searches songs by keyword through a paged HTTP API, shows the results in a list, plays a tapped
 * result and fetches the next page when the list is scrolled to its end. A search click sets query
 * and resets currentPage to 1, then loadSearchMethod sends an asynchronous request. Its callback
 * drops any answer whose captured page or keyword no longer matches the fields. A current answer
 * replaces or extends infos, the list the adapter shows, and sets canLoadMore, which onScroll
 * checks before onLoadMore advances the page.
 */
package com.example.hhmusic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.adapter.SongSearchAdapter;
import com.example.gson.HotTopSongs;
import com.example.gson.SearchSong;
import com.example.service.SetService;
import com.example.util.JsonUtil;
import com.example.util.MediaPlayerUtils;
import com.example.util.OkHttpUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 音乐搜索页面
 */
@SuppressLint("NewApi")
public class SearchActivity extends Activity implements View.OnClickListener {

	private ListView list_view;
	private ImageView image_back;
	private EditText et_search;
	private TextView bt_search;
	private MediaPlayerUtils mpu;
	private String showApiTimeStamp;
	/**
	 * Page of the most recent request; each callback compares its own page against this to spot
	 * stale answers.
	 */
	private int currentPage = 1;
	private int allPages = 1;
	private String query;
	private SongSearchAdapter mAdapter;
	/**
	 * Held by the adapter as well, so it is changed in place and followed by notifyDataSetChanged
	 * rather than replaced.
	 */
	private List<SearchSong> infos;
	/**
	 * Starts false, so scrolling cannot ask for more pages before a search has succeeded.
	 */
	private boolean canLoadMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout);
		initView();
		// initData registers listeners on the views, so initView must run first or those fields
		// are still null.
		initData();
		hideStatusBar();
		MusicAppliction.getApplication().addActivity(this);
	}

	public void initView() {
		image_back = findViewById(R.id.image_back);
		et_search = findViewById(R.id.et_search);
		bt_search = findViewById(R.id.bt_search);
		list_view = findViewById(R.id.list_view);
	}

	public void initData() {
		mpu = MediaPlayerUtils.getInstances(this);
		image_back.setOnClickListener(this);
		bt_search.setOnClickListener(this);
		infos = new ArrayList<SearchSong>();
		mAdapter = new SongSearchAdapter(this, infos);
		Date date = new Date();
		// Formatted once here as fourteen digits from year down to second, and reused unchanged in
		// every request URL.
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		showApiTimeStamp = format.format(date);

		list_view.setAdapter(mAdapter);
		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list position indexes infos directly, the same list the adapter displays.
				SearchSong searchSong = infos.get(position);
				// The player takes a HotTopSongs, so the search fields are copied across, with the
				// m4a link as the play url.
				HotTopSongs song = new HotTopSongs();
				song.url = searchSong.m4a;
				song.albumpic_small = searchSong.albumpic_small;
				song.songname = searchSong.songname;
				song.singername = searchSong.singername;
				song.songid = searchSong.songid;
				song.albumpic_big = searchSong.albumpic_big;
				mpu.onPlay(song);
			}
		});
		list_view.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// 最后一个item可见,也就是滑动到底部的时候
				if (canLoadMore && (firstVisibleItem + visibleItemCount == totalItemCount)) {
					// Cleared before loading so the repeated onScroll calls while the bottom stays
					// visible ask for the next page only once. Only a successful response with
					// more pages left, or a failed later page, sets it true again.
					canLoadMore = false;// 防止重复加载
					// 加载更多数据
					onLoadMore();
				}
			}
		});
		SetService.addOnTimeOverListener(new SetService.OnTimeOver() {

			@Override
			public void onTimeOver() {
				// Closes this screen when SetService reports that its timer has run out.
				SearchActivity.this.finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;
		case R.id.bt_search:
			// Back on page 1, a new answer clears the old results instead of appending, and any
			// pending answer for a later page no longer matches.
			currentPage = 1;
			query = et_search.getText().toString().trim();
			if (TextUtils.isEmpty(query)) {
				// An empty box searches with the hint text instead.
				query = et_search.getHint().toString();
			}
			loadSearchMethod(query, currentPage);
			hideSoftInputFromWindow();
			break;
		}
	}

	/**
	 * http://route.showapi.com/213-1 调用
	 * http://route.showapi.com/213-1?keyword=关键字&page=1&showapi_appid=申请的应用ID&showapi_sign=秘钥
	 * 
	 * @param contetn
	 * @param currentPage
	 */
	public void loadSearchMethod(String contetn, int currentPage) {
		String keyword;
		try {
			// Encodes the keyword for the query string, so "a b" becomes "a+b".
			keyword = URLEncoder.encode(String.valueOf(contetn), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			keyword = contetn;
		}
		String hotUrl = "https://route.showapi.com/213-1?keyword=" + keyword + "&page=" + currentPage
				+ "&showapi_appid=YOUR_SHOWAPI_APPID&showapi_test_draft=false&showapi_timestamp=" + showApiTimeStamp
				+ "&showapi_sign=YOUR_SHOWAPI_SIGN";
		OkHttpUtils okHttpUtils = new OkHttpUtils();
		// The currentPage parameter is fixed when this request is sent, while the field may move
		// on before the callback runs.
		okHttpUtils.toGetAsy(hotUrl, new OkHttpUtils.ResultCallback() {

			@Override
			public void onError(Exception e) {
				// Only the latest request counts. A failed later page goes back one page, so
				// reaching the bottom again asks for it once more.
				if (currentPage == SearchActivity.this.currentPage && contetn.equals(query)) {
					if (currentPage > 1) {
						SearchActivity.this.currentPage--;
						canLoadMore = true;
					}
					Toast.makeText(SearchActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onResponse(String response) {
				// A response to an earlier page or query than the latest request is stale.
				if (currentPage != SearchActivity.this.currentPage || !contetn.equals(query)) {
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(response);
					// The result code is read but not used; success is judged only by ret_code
					// below.
					jsonObject.getString("showapi_res_code");
					JSONObject body = jsonObject.getJSONObject("showapi_res_body");
					int ret_code = body.getInt("ret_code");
					// Any other ret_code leaves infos and canLoadMore as they were.
					if (ret_code == 0) {
						JSONObject pagebean = body.getJSONObject("pagebean");
						allPages = pagebean.getInt("allPages");
						String searchSong = pagebean.getJSONArray("contentlist").toString();
						List<SearchSong> list = JsonUtil.hangdleSearchSong(searchSong);
						if (list != null) {
							// Page 1 replaces the shown results, while later pages are appended
							// after them.
							if (SearchActivity.this.currentPage == 1) {
								infos.clear();
							}
							infos.addAll(list);
							mAdapter.notifyDataSetChanged();
						}
						// 判断当前页面数是否是总页面数量，如果是，不允许再继续加载
						canLoadMore = SearchActivity.this.currentPage < allPages;
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A parse failure takes the same path as a network failure, so a bad later
					// page rolls currentPage back.
					onError(e);
				}
			}
		});
	}

	public void onLoadMore() {
		// Incremented before the request so that the callback's captured page equals the field.
		currentPage++;
		loadSearchMethod(query, currentPage);
	}

	/**
	 * 隐藏软键盘
	 */
	public void hideSoftInputFromWindow() {
		// Hides the keyboard only once the window's decor view exists.
		View view = getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);

		}
	}

	public void hideStatusBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			View decorView = getWindow().getDecorView();
			// Lets the layout reach under the status bar, which is then coloured green.
			int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			decorView.setSystemUiVisibility(option);
			getWindow().setStatusBarColor(Color.parseColor("#13BB58"));
		}
	}
}
