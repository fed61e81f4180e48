/*
 * Supplies a ViewPager with six pages, one per title, each inflated once from the same layout and
 * kept for the adapter's life. When a page becomes primary and its flag is unset, setPrimaryItem
 * starts the progress animation and getMusic fills the page's list. Page 0 lists local MP3s from
 * Mp3Manage; the other pages send an asynchronous HTTP chart request and parse the reply into
 * HotTopSongs rows. Item clicks and long clicks go to one registered OnListViewItemClick, with a
 * flag that tells local rows from chart rows.
 */
package com.example.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.example.gson.HotTopSongs;
import com.example.hhmusic.R;
import com.example.util.BaiduMusicUtils;
import com.example.util.JsonUtil;
import com.example.util.Mp3Manage;
import com.example.util.OkHttpUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("InflateParams")
public class BaiduMusicAdapter extends PagerAdapter{

	/**
	 * Used to inflate pages, load the animation, show toasts and build the list adapters.
	 */
	private  Context mContext;
	/**
	 * Built once in the constructor; instantiateItem and destroyItem only attach and detach these
	 * same instances, so a page keeps its list when paged away.
	 */
	private List<View> views;
	/**
	 * Its length fixes the page count and the size of positionValue, so adding a title adds a
	 * page.
	 */
	private String[] infos = {"本地歌曲","热歌榜","内地榜","港台歌曲","欧美歌曲","日本歌曲"};//标题
	/**
	 * Per-page flag, true once loading has started. setWithCanFish or a failed request clears it
	 * so the next setPrimaryItem loads that page again.
	 */
	private boolean[] positionValue;
	/**
	 * One Animation object is shared by the progress images of all pages.
	 */
	private  Animation mAnimation;//progress动画
	private BaiduMusicUtils mBaiduMusicUtils;
	/**
	 * Fixed at construction as 14 digits from year down to second, so every request from this
	 * adapter sends the same value.
	 */
	private String showApiTimeStamp;
	public  BaiduMusicAdapter(Context context){
		this.mContext = context;
		mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.loding);
		views = new ArrayList<View>();
		positionValue = new boolean[infos.length];//对应position下的view是否加载过
		// Each page gets its own vp_baidu view; with a null parent, layout params come from the
		// ViewPager when it adds the view.
		for (int i = 0; i < infos.length; i++) {
			views.add(LayoutInflater.from(mContext).inflate(R.layout.vp_baidu, null));
			positionValue[i] = false;
		}
		mBaiduMusicUtils = new BaiduMusicUtils();
		Date date = new Date();
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		showApiTimeStamp = format.format(date);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are keyed by the view itself, which is what instantiateItem returns.
		return view == object;
	}
	
	
	/**
	 * Lets a caller force a reload the next time the page becomes primary; a position outside 0..5
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public void setWithCanFish(int position){
		positionValue[position] = false;
	}
	@Override
	public int getCount() {
		return views.size();
	}
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only detaches the view; it stays in views, so adding it again keeps its list.
		container.removeView(views.get(position));
	}
	
	@Override
	public int getItemPosition(Object object) {
		// Makes notifyDataSetChanged destroy and re-instantiate every page; because the views are
		// reused, their contents remain and loading still depends only on positionValue.
		return POSITION_NONE;
	}
	@Override
	public CharSequence getPageTitle(int position) {
		return infos[position];
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The view must have no parent here; destroyItem removing it first keeps that true.
		container.addView(views.get(position));
		return views.get(position);
	}
	
	/**
	 * ViewPager calls this repeatedly during layout and scrolling; the flag keeps loading to once
	 * per page. The flag is set as soon as loading starts; a failed request or setWithCanFish
	 * clears it.
	 */
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		if(!positionValue[position]){
			    // Short-lived holder that only carries the two child views into getMusic.
			    ViewHoder holder = new ViewHoder();
				holder.image_prograss = views.get(position).findViewById(R.id.image_progrss);
				holder.list_baidu = views.get(position).findViewById(R.id.list_baidu);
				holder.image_prograss.startAnimation(mAnimation);//数据加载出来前的progress动画
				getMusic(position,holder.image_prograss,holder.list_baidu);
				positionValue[position] = true;
		}
	}
	
	
	private void getMusic(int position,final ImageView image_prograss,final ListView list_baidu){
		// An empty type marks the local page; positions 1 to 5 get the topid strings below, and
		// any other position falls to default and is treated as local. For example, position 2
		// sends topid=5.
		String type = "";
		switch (position) {
		case 1:
			type = "26";
			break;
		case 2:
			type = "5";
			break;
		case 3:
			type = "6";
			break;
		case 4:
			type = "3";
			break;
		case 5:
			type = "17";
			break;
		default:
			break;
		}
		
		if(!TextUtils.isEmpty(type)){//type为空时为本地歌曲
			// The query carries the constructor's timestamp and this page's type as topid.
			String hotUrl = "https://route.showapi.com/213-4?"+"showapi_appid=YOUR_SHOWAPI_APPID"+"&showapi_test_draft=false&+showapi_timestamp="+showApiTimeStamp+"&topid="+type+"&showapi_sign=YOUR_SHOWAPI_SIGN";
			OkHttpUtils mOkHttpUtils = new OkHttpUtils();
			mOkHttpUtils.toGetAsy(hotUrl,new OkHttpUtils.ResultCallback() {
				@Override
				public void onResponse(String response) {
					// A missing key or non-JSON body throws; the exception is only printed, the
					// animation keeps running and the page's flag stays set.
					try {
						JSONObject jsonObject = new JSONObject(response);
						jsonObject.getString("showapi_res_code");
						JSONObject body = jsonObject.getJSONObject("showapi_res_body");
						int ret_code = body.getInt("ret_code");
						// Only ret_code 0 fills the list; any other value leaves the page showing
						// its progress image.
						if(ret_code==0){//返回成功
							JSONObject pagebean = body.getJSONObject("pagebean");
							// The pagebean object becomes the row list that HotTopSongsAdapter
							// shows.
							List<HotTopSongs> hotList = JsonUtil.hangdleHotList(pagebean);
							image_prograss.clearAnimation();
							image_prograss.setVisibility(View.INVISIBLE);
							list_baidu.setVisibility(View.VISIBLE);
							list_baidu.setAdapter(new HotTopSongsAdapter(mContext, hotList));
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onError(Exception e) {
					// The page stops its progress animation and loads again when it is next shown.
					image_prograss.clearAnimation();
					positionValue[position] = false;
					Toast.makeText(mContext, "网络连接失败", Toast.LENGTH_SHORT).show();
				}
			});
			
			// Listeners are set at once, before any response arrives; the inner position parameter
			// is the row index, not the page index.
			list_baidu.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					if(mOnListViewItemClick!=null){
						mOnListViewItemClick.onListViewItemClick(parent,false,position);
					}
				}
			});
			
			list_baidu.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					if(mOnListViewItemClick!=null){
						mOnListViewItemClick.onListViewItemLongClick(parent,false,position);
					}
					// Returning true consumes the long click so a normal click doesn't also fire.
					return true;
				}
			});
			
		}else{
			// The local page fills synchronously from the device's MP3 list, with no network and
			// no error path.
			image_prograss.clearAnimation();
			image_prograss.setVisibility(View.INVISIBLE);
			list_baidu.setVisibility(View.VISIBLE);
			list_baidu.setAdapter(new MyListenerAdapter(mContext, Mp3Manage.getMp3(mContext)));
			list_baidu.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					if(mOnListViewItemClick!=null)
						mOnListViewItemClick.onListViewItemClick(parent,true,position);
				}
			});
			
			list_baidu.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					if(mOnListViewItemClick!=null)
						mOnListViewItemClick.onListViewItemLongClick(parent,true,position);
					return true;
				}
			});
		}
	}
	
	class ViewHoder{
		ImageView image_prograss;
		ListView list_baidu;
	}
	
	/**
	 * islocal is true for rows on page 0 and false for chart rows; position is the row index, and
	 * parent lets the receiver reach the list's adapter.
	 */
	public interface  OnListViewItemClick{
		public void onListViewItemClick(AdapterView<?> parent,boolean islocal,int position);
		public void onListViewItemLongClick(AdapterView<?> parent,boolean islocal,int position);
	}
	/**
	 * Holds a single listener; setting again replaces it, and null makes clicks do nothing.
	 */
	private OnListViewItemClick mOnListViewItemClick;
	
	public void setOnListViewItemClick(OnListViewItemClick onListViewItemClick){
		mOnListViewItemClick = onListViewItemClick;
	}

}
