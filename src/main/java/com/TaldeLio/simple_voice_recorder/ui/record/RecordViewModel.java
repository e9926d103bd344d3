/*
 * An empty ViewModel that adds no state or behaviour to its base class.
 */
package com.TaldeLio.simple_voice_recorder.ui.record;

import androidx.lifecycle.ViewModel;

public class RecordViewModel extends ViewModel {
}
