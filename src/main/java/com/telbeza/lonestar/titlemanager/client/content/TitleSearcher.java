/*
 * Runs a caller-supplied Parser over one index entry's file in the title's meta directory and
 * hands back the same entry.
 */
package com.telbeza.lonestar.titlemanager.client.content;

import android.content.Context;

import com.telbeza.lonestar.repository.models.HierarchicalList;
import com.telbeza.lonestar.repository.models.Parser;

import java.io.File;
import java.io.FileInputStream;

class TitleSearcher extends TitleFileResolver {
	
	public HierarchicalList searchInFile(HierarchicalList hierarchicalObj, 
			String searchText, Parser parser) {
		
		String metaFilePath = resolvePath("meta" + File.separator + hierarchicalObj.getFileName());
		
    	// A missing file or parser failure is only printed; the passed-in object is returned
    	// either way.
    	try {
			parser.setInputStream(new FileInputStream(metaFilePath));
			parser.setSearchText(searchText);
			parser.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
		return hierarchicalObj;
	}
	
	@Override
	public void setBasePath(Context context, String path) {
		super.setBasePath(context, path);		
	}

}
