import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows folders and files with one of the added extensions, in any case.
 */
class ExampleFileFilter extends FileFilter {
	Vector extensions = new Vector();
	String description;

	public void addExtension(String extension) {
		extensions.add(extension.toLowerCase());
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		// A name with no dot has no extension to match.
		if (dot < 0)
			return false;
		return extensions.contains(name.substring(dot + 1).toLowerCase());
	}

	public String getDescription() {
		return description;
	}
}
