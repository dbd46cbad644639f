/* Stand-in for the quick-adapter library (not served by any registry here): a row that names its view type. */
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}
