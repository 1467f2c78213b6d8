package com.cybero.rsunda12.templenavigator.utilities;

/**
 * Told by the list adapters which position was tapped.
 */
public interface ClickListener {
    void itemClicked(int position);
}
