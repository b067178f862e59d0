package com.dorrara.swatvszombies;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.melmedex.appsmoacenter.AppsmoaCenterConnector;


/**
 * The game's launcher Activity: starts billing, the certification check and the licence check,
 * keeps the settings file, and holds the calls the game makes (purchase, refund, news banner).
 */
public class SWATandZombie extends Cocos2dxActivityForGoogle {
	protected FileIOManager mFileIOManager;
	protected SaveData mSaveData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SWATANDZOMBIE = this;
		addContentView(getLayoutInflater().inflate(R.layout.activity_news_banner, null),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		findViewById(R.id.NewsBanner_Panel_Button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showNewsBanner(false);
			}
		});

		AMCon = new AppsmoaCenterConnector(this);
		mFileIOManager = new FileIOManager(this);
		mSaveData = mFileIOManager.getSaveData();

		initGoogleBilling();
		runArmService();
		initGoogleLicenseCheck();
	}

	@Override
	protected void onResume() {
		super.onResume();
		myResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mFileIOManager.writeSaveData(mSaveData);
	}

	@Override
	protected void onDestroy() {
		stopGoogleBilling();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new ExitDialog(this).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected int getLanguageCode() {
		String language = getResources().getConfiguration().locale.getLanguage();
		if (language.equals("ko")) return LANG_KOREAN;
		if (language.equals("es")) return LANG_SPANISH;
		if (language.equals("ja")) return LANG_JAPAN;
		if (language.equals("zh")) return LANG_CHINA;
		return LANG_ENGLISH;
	}

	/** The game buys an item: the result arrives in mPurchaseFinishedListener. */
	public void googleIAPPurchase(String ITEM) {
		g_ItemID = ITEM;
		mHelper.launchPurchaseFlow(this, ITEM, RC_REQUEST, mPurchaseFinishedListener);
	}

	/** A restored slot item is kept across runs in the s1/s2 preferences. */
	@Override
	protected void doRestoreItem(String ITEM) {
		setSlot(ITEM, 3);
	}

	@Override
	public void googleIAPRefund(String ITEM) {
		setSlot(ITEM, 0);
	}

	@Override
	protected void myResume() {
		loadData();
	}

	private void setSlot(String ITEM, int state) {
		if (ITEM.equals(IAP_ITEM_SLOT1_FORGOOGLE)) m_Restore_SLOT1 = state;
		else if (ITEM.equals(IAP_ITEM_SLOT2_FORGOOGLE)) m_Restore_SLOT2 = state;
		saveData();
	}

	/** Opens or closes the news banner panel. */
	public void showNewsBanner(boolean open) {
		View panel = findViewById(R.id.NewsBanner_Panel);
		panel.startAnimation(new ExpandCollapseAnimation(panel, 500, getResources().getDisplayMetrics().heightPixels,
				panel.getLayoutParams().height, open ? ExpandCollapseAnimation.OPEN : ExpandCollapseAnimation.CLOSE));
	}
}
