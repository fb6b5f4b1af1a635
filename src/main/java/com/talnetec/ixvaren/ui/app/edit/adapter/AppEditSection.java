/*
 * One list entry: either a category header carrying its name or an app row carrying a ZyApp in t.
 */
package com.talnetec.ixvaren.ui.app.edit.adapter;

import com.chad.library.adapter.base.entity.SectionEntity;
import com.talnetec.ixvaren.model.ZyApp;

public class AppEditSection extends SectionEntity<ZyApp> {
    public AppEditSection(boolean isHeader, String header) {
        super(isHeader, header);
    }

    public AppEditSection(ZyApp app) {
        super(app);
    }
}
