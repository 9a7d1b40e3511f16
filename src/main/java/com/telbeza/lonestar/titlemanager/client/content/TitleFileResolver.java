/*
 * Base for the title loaders: setBasePath stores a required directory and resolvePath appends the
 * separator and a relative name, e.g. "/t" and "meta/a.json" give "/t/meta/a.json".
 */
package com.telbeza.lonestar.titlemanager.client.content;

import android.content.Context;

import com.telbeza.lonestar.remote.util.Preconditions;

import java.io.File;

abstract class TitleFileResolver {
	protected String basePath;
	
	public void setBasePath(Context context, String path) {
		Preconditions.require(path, "Title base path cannot be empty");
		this.basePath = path;		
	}

	public String resolvePath(String name) {
		Preconditions.require(basePath, "Title base path cannot be empty");
		return basePath + File.separator + name;
	}
}
