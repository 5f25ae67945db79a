/*
 * Reuses FillNickNameTask to send a gender through the FillGender service method, under the Gender
 * field.
 */
package com.velleto.xcam.task;

import android.app.Activity;

import com.velleto.xcam.ui.fragment.MainUserFragment;

//填写性别
public class FillGenderTask extends FillNickNameTask {

    public FillGenderTask(MainUserFragment mainUserFragment, Activity activity) {
        super(mainUserFragment, activity, "FillGender", "Gender");
    }
}
