/*
 * Reuses FillNickNameTask to send a birthday through the FillBirthday service method, under the
 * Birthday field.
 */
package com.velleto.xcam.task;

import android.app.Activity;

import com.velleto.xcam.ui.fragment.MainUserFragment;

//填写生日
public class FillBirthdayTask extends FillNickNameTask {

    public FillBirthdayTask(MainUserFragment mainUserFragment, Activity activity) {
        super(mainUserFragment, activity, "FillBirthday", "Birthday");
    }
}
