package com.lornevio.adlibrary.gui;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Window;

import java.util.ArrayList;

/**
 * ActivityGroup behind a tab: its children are kept as a stack of ids, the top one is shown, and
 * going back destroys the top child and shows the one below it again.
 */
public class TabGroupActivity extends ActivityGroup
{
	private ArrayList<String> mIdList = new ArrayList<String>();
	
	/**
	 * Starts the child under id and shows it on top of the stack. An id already in the stack is
	 * moved to the top, since the manager holds one child per id.
	 */
	public void startChildActivity(String id, Intent intent)
	{
		Window window = getLocalActivityManager().startActivity(id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		mIdList.remove(id);
		mIdList.add(id);
		setContentView(window.getDecorView());
	}
	
	/**
	 * Destroys every child, then starts this one as the only child.
	 */
	public void startChildActivityAndResetList(String id, Intent intent)
	{
		clearAllChildActivites();
		startChildActivity(id, intent);
	}
	
	public void clearAllChildActivites()
	{
		LocalActivityManager manager = getLocalActivityManager();
		for (String id : mIdList)
		{
			manager.destroyActivity(id, true);
		}
		mIdList.clear();
	}
	
	public void ClearLoop()
	{
		clearAllChildActivites();
	}
	
	/**
	 * Destroys the top child and resumes and shows the previous one. At the root the group
	 * itself finishes.
	 */
	public void GoBack()
	{
		int index = mIdList.size() - 1;
		if (index < 1)
		{
			finish();
			return;
		}
		LocalActivityManager manager = getLocalActivityManager();
		manager.destroyActivity(mIdList.remove(index), true);
		String previousId = mIdList.get(index - 1);
		// Without FLAG_ACTIVITY_CLEAR_TOP the manager resumes the existing child instead of
		// recreating it.
		Intent intent = new Intent(manager.getActivity(previousId).getIntent());
		intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_CLEAR_TOP);
		setContentView(manager.startActivity(previousId, intent).getDecorView());
	}
	
	@Override
	public void onBackPressed()
	{
		GoBack();
	}
	
	/**
	 * A child calling finish() goes back in the stack.
	 */
	@Override
	public void finishFromChild(Activity child)
	{
		GoBack();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Results of activities started through the group go to the current child when it listens
	 * for them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Activity current = getLocalActivityManager().getCurrentActivity();
		if (current instanceof OnActivityResultListener)
		{
			((OnActivityResultListener) current).onActivityResultFaked(requestCode, resultCode, data);
		}
	}
}
