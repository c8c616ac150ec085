/*
 * Tutorial page one, a fragment whose only content is its layout, inflated by AndroidAnnotations.
 */
package com.tellerix.launcher.firstuse;

import android.support.v4.app.Fragment;

import com.googlecode.androidannotations.annotations.EFragment;
import com.tellerix.soho.R;

@EFragment(R.layout.first_use_tutorial_page1_fragment)
public class FirstUseTutorialPage1Fragment extends Fragment {}
