/*
 * Stores the character locally, then saves it with a blocking call on the background thread.
 */
package com.caldaza.api;

import android.os.AsyncTask;

import com.caldaza.component.GameConfigManager;

import java.io.IOException;

/**
 * Keeps the game's character (sent from then on in every call's headers) and saves it on the
 * server. The response is discarded and an IOException is only printed.
 */
public class SaveCharacterTask extends AsyncTask<Void, Void, Void> {

	private String areaId;
	private String areaName;
	private String roleId;
	private String roleName;

	public SaveCharacterTask(String areaId, String areaName, String roleId, String roleName) {
		this.areaId = areaId;
		this.areaName = areaName;
		this.roleId = roleId;
		this.roleName = roleName;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		// Set before the call, so the character is kept even if saving fails; the argument order
		// here differs from the constructor's.
		GameConfigManager.getInstance().setCharacterInfo(roleId, areaId, roleName, areaName);
		try {
			// execute blocks, so this call has to stay in doInBackground.
			RestfulApi.getInstance().saveCharacter(roleId, areaId, roleName, areaName).execute();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
