/*
 * Single-method callback interface that receives a Widget through onItemChanged.
 */
package com.sonyericsson.jme.ui;

public interface ItemListener
{
    void onItemChanged(Widget i);
}
