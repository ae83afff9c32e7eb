/*
 * Runs the launcher screen of a warehouse client. It loads saved settings into the static LocalSys
 * state, gets a device identifier, and then either checks the stored login with the server or
 * opens the login screen. Each network call goes through ThreadPool as a ThreadPost that carries a
 * request code. Every reply comes back to onPostSuccess, which switches on that code to update
 * LocalSys and refresh the profile, module grid, AGV locations, depot popup or logo. Permission
 * and activity results lead back into setDeviceId, checkUpdate and verify, and setProfie is the
 * common refresh point after a login, a verification or a depot change.
 */
package com.syrizo.wms;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.adapter.JsonArrayAdapter;
import com.syrizo.net.ThreadPool;
import com.syrizo.net.ThreadPost;
import com.syrizo.tools.ToolToast;
import com.syrizo.utils.LocalSys;
import com.syrizo.utils.Modules;
import com.syrizo.utils.UpdateHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends FragmentActivity implements ThreadPost.OnPostListener {

	/**
	 * Request codes: each is passed to a ThreadPost and comes back as msg.what in onPostSuccess.
	 * LOGIN_STATUS is also used for the LoginActivity result and for the phone-state permission
	 * request.
	 */
	private static final int DOWNLOAD_LOGO = 200;
	private static final int LOGIN_STATUS = 100;
	private static final int LOGIN_VERIFY = 110;
	private static final int DEPOT_LIST = 300;
	private static final int DEPOT_SET = 310;
	private static final int DEPOT_AGV = 810;
	/**
	 * File name of the cached logo inside getCacheDir(). DOWNLOAD_LOGO handling writes it and
	 * loadLogo reads it.
	 */
	private static final String LOGO_PATH = "logo.png";

	/**
	 * Only showPop sets this and only hidePop clears it, so it always refers to the single popup
	 * on screen or is null.
	 */
	private PopupWindow popup;
	private View viewRule;
	private GridView gridview;
	private Activity mContext;
	private JsonArrayAdapter mRuleAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the activity is launched on top of an existing task rather than as its root, it
		// closes instead of opening a second main screen.
		if (!isTaskRoot()) {
			finish();
			return;
		}
		mContext = MainActivity.this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		// The context is assigned and the config read before initView and the device-id check,
		// because both of them read LocalSys values.
		LocalSys.context = getApplicationContext();
		LocalSys.readConfig();
		initView();
		new UpdateHelper(mContext).setLocalVersion();
		// Without a stored device id, setDeviceId(0) resolves one or asks for permission and then
		// calls verify; otherwise verification starts right away.
		if (TextUtils.isEmpty(LocalSys.DeviceID)) {
			setDeviceId(0);
		} else {
			verify();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, but loadAgvLocs only sends a request while LocalSys.AgvLocs is
		// null. After the first load, returning here sends nothing until a verification or depot
		// change resets the list.
		loadAgvLocs();
	}

	private void verify() {
		if(TextUtils.isEmpty(LocalSys.DeviceID)){
			ToolToast.error(MainActivity.this,"权限不足，无法获取设备号",3000).show();
			finish();
		}
		// A non-empty UserVerify is sent for checking through "Index", and the reply arrives as
		// LOGIN_VERIFY. An empty one opens LoginActivity, whose result arrives in onActivityResult
		// under LOGIN_STATUS.
		if (!TextUtils.isEmpty(LocalSys.UserVerify)) {
			LocalSys.showWaitingDialog(mContext, "正在验证身份...");
			ThreadPool.execute(new ThreadPost(MainActivity.this, "Index", new HashMap<String, String>(), LOGIN_VERIFY));
		} else {
			Intent intent = new Intent(MainActivity.this, LoginActivity.class);
			startActivityForResult(intent, LOGIN_STATUS);
		}
	}

	private void loadModules() {
		// Modules.adapter turns LocalSys.Modules into rows whose "Image" and "Text" values fill
		// each cell's image and label.
		SimpleAdapter simpleadapter = new SimpleAdapter(this, Modules.adapter(LocalSys.Modules), R.layout.item_grid,
						new String[] { "Image", "Text" }, new int[] { R.id.ItemGridImage, R.id.ItemGridText });
		gridview.setAdapter(simpleadapter);
	}

	private void loadAgvLocs(){
		// AgvLocs is set to an empty list before the request, so grid taps work at once and a
		// repeat call sends nothing. The request is made only when the depot name starts with "*";
		// for other depots the list stays empty.
		if (LocalSys.AgvLocs == null) {
			LocalSys.AgvLocs = new ArrayList<>();
			if (LocalSys.Depot.startsWith("*")) {
				ThreadPool.execute(new ThreadPost(MainActivity.this, "Index/wdagv", new HashMap<String, String>(), DEPOT_AGV));
			}
		}
	}

	private void loadLogo(boolean refresh) {
		String path = String.format("%s/%s", getCacheDir().getPath(), LOGO_PATH);
		File file = new File(path);
		// The cached file is shown unless refresh is requested and deleting it succeeds. For
		// example, refresh=false with the file present shows the cache; refresh=true with a
		// successful delete falls through to download; refresh=true with a failed delete still
		// shows the old file.
		if (file.exists() && (!refresh || !file.delete())) {
			try {
				FileInputStream in = new FileInputStream(path);
				Bitmap b = BitmapFactory.decodeStream(in);
				ImageView imgLogo = (ImageView) findViewById(R.id.Main_Logo);
				imgLogo.setImageBitmap(b);
				in.close();
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Downloads only when LocalSys.IsUrl accepts ServerUrl. The Bitmap comes back in msg.obj
		// under DOWNLOAD_LOGO.
		if (LocalSys.IsUrl(LocalSys.ServerUrl))
			ThreadPool.execute(new ThreadPost(MainActivity.this, "Public/Images/logo.png", DOWNLOAD_LOGO));
	}

	private void initView() {

		// Inflated once and reused as the content of every depot popup.
		viewRule = View.inflate(mContext, R.layout.pop_depot, null);
		gridview = (GridView) findViewById(R.id.Main_GridView);

		ListView rule = (ListView) viewRule.findViewById(R.id.Pop_Rule_List);
		rule.setAdapter(mRuleAdapter = new JsonArrayAdapter(mContext, R.layout.item_rule_depot));
		mRuleAdapter.setRefresh(true);

		gridview.setOnItemClickListener((parent, view, position, id) -> {
			// The target activity is looked up by the tapped cell's label text. The tap is ignored
			// when no class matches or when AgvLocs is still null.
			String title = ((TextView) view.findViewById(R.id.ItemGridText)).getText().toString();
			Class<?> nextClass = (Class<?>) Modules.getClassByName(title);
			if ((nextClass != null) && (LocalSys.AgvLocs != null)) {
				Intent intent = new Intent(MainActivity.this, nextClass);
				startActivity(intent);
			}
		});
		rule.setOnItemClickListener((parent, view, position, id) -> {
			// The depot id comes from the row's Rule_wdid text. An empty id shows a warning and
			// keeps the popup open.
			TextView t = (TextView)view.findViewById(R.id.Rule_wdid);
			final String wdid = t.getText().toString();
			if(TextUtils.isEmpty(wdid)){
				ToolToast.warning(mContext,"请选择仓库",3000).show();
			}else{
				// The popup closes before the wdset request is sent, and its reply is handled
				// under DEPOT_SET.
				hidePop();
				LocalSys.showWaitingDialog(mContext, "正在切换仓库...");
				HashMap<String,String> map = new HashMap<String,String>(){
					{put("wdid",wdid);}
				};
				ThreadPool.execute(new ThreadPost(MainActivity.this, "Index/wdset",map,DEPOT_SET));
			}
		});

		// One listener handles logout, depot switching, the update check and closing the popup,
		// choosing the action by view id.
		OnClickListener listener = new OnClickListener();
		findViewById(R.id.Profile_Logout).setOnClickListener(listener);
		findViewById(R.id.Profile_depot).setOnClickListener(listener);
		findViewById(R.id.Profile_update).setOnClickListener(listener);
		viewRule.findViewById(R.id.Pop_Rule_Close).setOnClickListener(listener);

		// setProfie also starts the AGV and module loads, so the grid is filled from the saved
		// config before verification answers.
		setProfie();
		loadLogo(false);
	}

	/**
	 * tryCount separates the first attempt from the call made after the permission dialog. With 0
	 * and no permission, READ_PHONE_STATE is requested; with 1 and still no permission, an error
	 * is shown and the activity finishes. The id is taken from getDeviceId, then getSubscriberId,
	 * then ANDROID_ID.
	 */
	private void setDeviceId(int tryCount) {
		if(!TextUtils.isEmpty(LocalSys.DeviceID)){
			verify();
		}else if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if(tm.getDeviceId()!=null) {
				LocalSys.DeviceID =  tm.getDeviceId();
			}else if(tm.getSubscriberId()!=null) {
				LocalSys.DeviceID = tm.getSubscriberId();
			}else{
				LocalSys.DeviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			verify();
		}else if(tryCount == 0) {
			String[] permissions = { Manifest.permission.READ_PHONE_STATE };
			ActivityCompat.requestPermissions(MainActivity.this, permissions, LOGIN_STATUS);
		} else {
			ToolToast.error(MainActivity.this,"无法获取设备号，程序无法运行",5000).show();
			finish();
		}
	}

	/**
	 * first is true only for the button press; after the permission dialog it is false, so a
	 * refusal does not start another request. When both storage permissions are granted on Android
	 * O or later without install permission, the unknown-sources settings screen opens with code
	 * 9998, and an OK result calls back here. Otherwise UpdateHelper.checkVersion runs.
	 */
	private void checkUpdate(boolean first) {
		List<String> permissionList = new ArrayList<String>() {
			{
				add(Manifest.permission.READ_EXTERNAL_STORAGE);
				add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
		};
		List<String> requestList = new ArrayList<>();
		for (String permission : permissionList) {
			if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
				requestList.add(permission);
			}
		}
		if (requestList.size() == 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O	&&
					!mContext.getPackageManager().canRequestPackageInstalls()) {
				Uri packageUri = Uri.parse("package:" + mContext.getPackageName());
				Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
						packageUri);
				mContext.startActivityForResult(intent, 9998);
			} else {
				new UpdateHelper(mContext).checkVersion();
			}
		} else if (first) {
			String[] requestPermissions = requestList.toArray(new String[requestList.size()]);
			ActivityCompat.requestPermissions(mContext, requestPermissions, 9999);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 9999 is the storage request from checkUpdate. LOGIN_STATUS is the phone-state request,
		// retried with tryCount 1 so it is not asked again. Any other code goes to verify.
		if (requestCode == 9999) {
			checkUpdate(false);
		} else if (requestCode == LOGIN_STATUS) {
			setDeviceId(1);
		}else{
			verify();
		}
	}

	/**
	 * Reads from LocalSys, so it must run after LocalSys has been updated.
	 */
	private void setProfie() {
		((TextView) findViewById(R.id.Profile_depot)).setText(LocalSys.Depot);
		((TextView) findViewById(R.id.Profile_name)).setText(LocalSys.RealName);
		((TextView) findViewById(R.id.Profile_LoginTime)).setText(LocalSys.LoginTime);
		loadAgvLocs();
		loadModules();
	}

	protected void showPop(View ref, View view) {
		hidePop();
		// Both dimensions are MATCH_PARENT and the popup is focusable. Any earlier popup is
		// dismissed first, so only one is tracked in popup.
		PopupWindow pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		pop.setAnimationStyle(R.style.AnimationFade);
		pop.showAtLocation(ref, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		popup = pop;
	}

	protected void hidePop() {
		if (popup != null) {
			popup.dismiss();
			popup = null;
		}
	}

	@Override
	public void onPostSuccess(Message msg) {
		// Hidden for every reply, including DEPOT_AGV and DOWNLOAD_LOGO, which never showed a
		// waiting dialog.
		LocalSys.hideWaitingDialog();
		JSONObject json;
		switch (msg.what) {
		case DEPOT_SET:
			json = (JSONObject) msg.obj;
			// status 1 means the switch succeeded and data holds the new depot name. AgvLocs is
			// reset to null so that setProfie, through loadAgvLocs, fetches the locations for the
			// new depot.
			if (json.getInteger("status") == 1) {
				LocalSys.Depot = json.getString("data");
				LocalSys.AgvLocs = null;
				LocalSys.saveConfig();
				setProfie();
			} else {
				String err = json.getString("info");
				ToolToast.error(mContext,TextUtils.isEmpty(err) ? "切换仓库失败" : err, 3000).show();
			}
			break;
		case DEPOT_LIST:
			json = (JSONObject) msg.obj;
			if (json.getInteger("status") == 1) {
				showPop(gridview, viewRule);
				mRuleAdapter.setData(json.getJSONArray("data"));
				mRuleAdapter.notifyDataSetChanged();
			} else {
				String err = json.getString("info");
				ToolToast.info(mContext,TextUtils.isEmpty(err) ? "没有可切换的仓库" : err, 3000).show();
			}
			break;
		case DEPOT_AGV:
			json = (JSONObject) msg.obj;
			if (json.getInteger("status") == 1) {
				// The result replaces the list, so a second request for the same depot adds no
				// duplicates.
				LocalSys.AgvLocs.clear();
				LocalSys.AgvLocs.addAll(json.getJSONArray("data").toJavaList(String.class));
			} else {
				String err = json.getString("info");
				ToolToast.error(mContext, TextUtils.isEmpty(err) ? "加载AGV库位失败" : err, 3000).show();
			}
			break;
		case LOGIN_VERIFY:
			json = (JSONObject) msg.obj;
			// Any status other than 1 rejects the stored credential: it is cleared and saved, so
			// verify then opens LoginActivity. On success, a missing "depot" becomes "", and
			// loadAgvLocs then sends nothing because "" does not start with "*".
			int status = json.getInteger("status");
			if (status == 1) {
				json = json.getJSONObject("data");
				LocalSys.RealName = json.getString("name");
				LocalSys.SuperPass = json.getString("super");
				LocalSys.LoginTime = json.getString("ltime");
				LocalSys.Depot = json.containsKey("depot") ? json.getString("depot") : "";
				LocalSys.AgvLocs = null;
				setProfie();
			} else {
				ToolToast.warning(mContext, json.getString("info"), 3000).show();
				LocalSys.UserVerify = "";
				LocalSys.saveConfig();
				verify();
			}
			break;
		case DOWNLOAD_LOGO:
			Bitmap bitmap = (Bitmap) msg.obj;
			// A null bitmap is ignored. Otherwise it is saved as PNG at quality 100 to the path
			// loadLogo reads, so later starts use the cache.
			if (bitmap != null) {
				ImageView imgLogo = (ImageView) findViewById(R.id.Main_Logo);
				imgLogo.setImageBitmap(bitmap);
				try {
					String cachePath = String.format("%s/%s", getCacheDir().getPath(), LOGO_PATH);
					FileOutputStream out = new FileOutputStream(cachePath);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a successful login the profile is refreshed, and loadLogo(true) deletes the cached
		// logo so it is downloaded again.
		if(requestCode == LOGIN_STATUS){
			if (resultCode == Activity.RESULT_OK) {
				setProfie();
				loadLogo(true);
			}
		}else if(requestCode == 9998){
			if (resultCode == RESULT_OK) {
				checkUpdate(false);
			}
		}
	}

	/**
	 * Calls no super method and writes nothing to outState, so no instance state is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In the exit dialog, the positive button only dismisses the dialog and the negative
		// button finishes the activity.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			AlertDialog.Builder ibuilder = new AlertDialog.Builder(this);
			ibuilder.setTitle("提示");
			ibuilder.setMessage("确定要退出？");
			ibuilder.setIcon(R.drawable.icon_logo);
			DialogInterface.OnClickListener listener = (dialog, which) -> {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					dialog.cancel();
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					MainActivity.this.finish();
				}
			};
			ibuilder.setPositiveButton("取消", listener);
			ibuilder.setNegativeButton("确定", listener);
			ibuilder.create().show();
		}
		return false;
	}

	private class OnClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.Profile_Logout:
				AlertDialog.Builder ibuilder = new AlertDialog.Builder(MainActivity.this);
				ibuilder.setTitle("提示");
				ibuilder.setMessage("确定要注销？");
				ibuilder.setIcon(R.drawable.icon_logo);
				DialogInterface.OnClickListener listener = (dialog, which) -> {
					// Only the negative button logs out: it clears and saves UserVerify, and
					// verify then opens LoginActivity.
					if (which == DialogInterface.BUTTON_NEGATIVE) {
						LocalSys.UserVerify = "";
						LocalSys.saveConfig();
						verify();
					}
				};
				ibuilder.setPositiveButton("取消", listener);
				ibuilder.setNegativeButton("确定", listener);
				ibuilder.create().show();
				break;
			case R.id.Profile_depot:
				LocalSys.showWaitingDialog(mContext, "加载仓库列表...");
				// The reply arrives as DEPOT_LIST; on success it opens the popup filled with the
				// returned depots.
				ThreadPool.execute(new ThreadPost(MainActivity.this, "Index/wdlist", new HashMap<String, String>(), DEPOT_LIST));
				break;
			case R.id.Profile_update:
				checkUpdate(true);
				break;
			case R.id.Pop_Rule_Close:
				hidePop();
				break;
			}
		}
	}
}
