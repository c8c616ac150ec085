/*
 * Tutorial page two, a fragment whose only content is its layout, inflated by AndroidAnnotations.
 */
package com.tellerix.launcher.firstuse;

import android.support.v4.app.Fragment;

import com.googlecode.androidannotations.annotations.EFragment;
import com.tellerix.soho.R;

@EFragment(R.layout.first_use_tutorial_page2_fragment)
public class FirstUseTutorialPage2Fragment extends Fragment {}
