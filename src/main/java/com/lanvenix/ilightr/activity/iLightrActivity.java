package com.lanvenix.ilightr.activity;

/**
 * The launcher activity: the lighter scene as iLightrActivityBase builds it.
 */
public class iLightrActivity extends iLightrActivityBase
{
}
