// Stand-in for com.smarteist.autoimageslider.SliderAnimations (library not served here).
package com.smarteist.autoimageslider;

public enum SliderAnimations {
    SIMPLETRANSFORMATION
}
