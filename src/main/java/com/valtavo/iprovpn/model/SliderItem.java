package com.valtavo.iprovpn.model;

/**
 * One slider page; the slider adapter only keeps these in a list.
 */
public class SliderItem {
}
