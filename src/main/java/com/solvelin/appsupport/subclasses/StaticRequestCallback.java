/*
 * A serializable activity-result callback: onComplete calls onSuccess with the activity and data
 * only for RESULT_OK and ignores any other result code. The class declares no fields, and its
 * serialization hooks write and read nothing at this class level.
 */
package com.solvelin.appsupport.subclasses;

import android.app.Activity;
import android.content.Intent;

import com.solvelin.appsupport.activity.BaseActivity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class StaticRequestCallback<BA extends BaseActivity> implements Serializable {
	private static final long serialVersionUID = -3860388064123781964L;

	private void writeObject(ObjectOutputStream oos) throws IOException {

	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {

	}

	public void onComplete(BA a, final int resultCode, final Intent data) {
		if(resultCode == Activity.RESULT_OK)
			onSuccess(a, data);
	}

	public void onSuccess(BA a, Intent data) {
	}

}
