package com.fenvino.printer.brother;

/**
 * The name is matched against the printer listing's fileName. The filename is what gets
 * transferred, and defaultId becomes the key after a transfer.
 */
public class Template {
	
	private String name;
	private String filename;
	private int checksum;
	private String defaultId;
	
	public Template(String name, String filename, int checksum, String defaultId) {
		this.name = name;
		this.filename = filename;
		this.checksum = checksum;
		this.defaultId = defaultId;
		/*	checksum : checksum du template attendu sur l'imprimante
			id : key du template en mémoire de l'imprimante
		*/
	}
	
	protected String getName() {
		return name;
	}
	
	protected String getFileName() {
		return filename;
	}
	
	protected int getChecksum() {
		return checksum;
	}
	
	protected String getDefaultId() { return defaultId; }
	
}
