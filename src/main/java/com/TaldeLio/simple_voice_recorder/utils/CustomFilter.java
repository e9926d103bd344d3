/*
 * An abstract Filter with a public field where subclasses can keep a constraint.
 */
package com.TaldeLio.simple_voice_recorder.utils;

import android.widget.Filter;

public abstract class CustomFilter extends Filter {
    public CharSequence constraint;
}
