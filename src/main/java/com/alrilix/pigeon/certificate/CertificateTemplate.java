/*
 * Holds a certificate layout: a background image, a page dimension and a list of named text nodes,
 * each with a position and a font. save writes the image and a JSON description into a Templates
 * folder relative to the working directory, both named after templateName. load reads them back by
 * the same name, so templateName must be set before load. load reads exactly the JSON keys that
 * save writes, so the two must change together.
 */
package com.alrilix.pigeon.certificate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

public class CertificateTemplate {
	private final File path = new File("Templates");
	private String templateName;
	private Image bgImage;
	private List<TemplateNode> nodes = new ArrayList<TemplateNode>();
	private Point dimension;
	
	
	
	public CertificateTemplate(String templateName, Image bgImage,
			Point dimension) {
		super();
		this.templateName = templateName;
		this.bgImage = bgImage;
		this.dimension = dimension;
	}
	
	public boolean isLandScape() {
		// Wider than tall counts as landscape; a square counts as portrait.
		return dimension.x > dimension.y;
	}
	
	public double getRatio() {
		// Height over width, e.g. 800 by 600 gives 0.75; Certification multiplies a width by this
		// to get the background height.
		return (double)dimension.y / (double)dimension.x;
	}



	/**
	 * An inner, non-static class, so each node is created through an enclosing template instance.
	 */
	public class TemplateNode{
		private String name;
		private Point location;
		private String fontName;
		private int fontSize;
		private int fontStyle;
		/**
		 * Starts empty rather than null.
		 */
		private String text = "";
		
		public TemplateNode(String name, Point location, String fontName,
				int fontSize, int fontStyle) {
			super();
			this.name = name;
			this.location = location;
			this.fontName = fontName;
			this.fontSize = fontSize;
			this.fontStyle = fontStyle;
		}
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public Point getLocation() {
			return location;
		}
		public void setLocation(Point location) {
			this.location = location;
		}
		public String getFontName() {
			return fontName;
		}
		public void setFontName(String fontName) {
			this.fontName = fontName;
		}
		public int getFontSize() {
			return fontSize;
		}
		public void setFontSize(int fontSize) {
			this.fontSize = fontSize;
		}
		public int getFontStyle() {
			return fontStyle;
		}
		public void setFontStyle(int fontStyle) {
			this.fontStyle = fontStyle;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}
	}

	
	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public Image getBgImage() {
		return bgImage;
	}

	public void setBgImage(Image bgImage) {
		this.bgImage = bgImage;
	}
	
	public List<TemplateNode> getNodes() {
		return nodes;
	}
	
	public void setNodes(List<TemplateNode> nodes) {
		this.nodes = nodes;
	}
	
	public Point getDimension() {
		return dimension;
	}
	
	public void setDimension(Point dimension) {
		this.dimension = dimension;
	}

	public void save() throws IOException {
		if(!path.exists()) {
			// When the folder cannot be created, save returns without writing anything or
			// throwing.
			if(!path.mkdirs()){
				return;
			}
		}
		
		if(bgImage != null) {
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(path + File.separator + templateName + ".jpg")));
			ImageLoader loader = new ImageLoader();
			loader.data = new ImageData[] {bgImage.getImageData()};
			// ImageLoader detects the format from the file's content on load, so the PNG data
			// written here reads back from this name.
			loader.save(bos, SWT.IMAGE_PNG);
			bos.close();
		}
		
		File templateFile = new File(path + File.separator + templateName + ".tpl");

		JSONObject templateJsonModel = new JSONObject();
		templateJsonModel.put("templateName", this.templateName);

		JSONObject dim = new JSONObject();
		dim.put("width", dimension.x);
		dim.put("height", dimension.y);
		templateJsonModel.put("dimension", dim);

		JSONArray tempLateNodesJasonModel = new JSONArray();

		for (TemplateNode node : this.nodes) {
			JSONObject nodeJsonModel = new JSONObject();
			nodeJsonModel.put("name", node.name);
			nodeJsonModel.put("x", node.location.x);
			nodeJsonModel.put("y", node.location.y);
			nodeJsonModel.put("fontName", node.fontName);
			nodeJsonModel.put("fondSize", node.fontSize);
			nodeJsonModel.put("fondStyle", node.fontStyle);

			tempLateNodesJasonModel.add(nodeJsonModel);
		}
		
		templateJsonModel.put("nodes", tempLateNodesJasonModel);
		
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(templateFile));
		// getBytes here and the FileReader in load both use the platform default charset, so text
		// round-trips when both run with the same default.
		bos.write(templateJsonModel.toJSONString().getBytes());
		bos.flush();
		bos.close();
	}
	
	public void load() throws IOException {
		Image image = null;
		try {
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(new File(path + File.separator + templateName + ".jpg")));
			ImageLoader loader = new ImageLoader();
			ImageData imgData[] = loader.load(bis);
			bis.close();
			// A positive transparent pixel index builds the image with a transparency mask;
			// otherwise the data is used as it is.
			if(imgData[0].transparentPixel > 0){
				image = new Image(Display.getDefault(), imgData[0], imgData[0].getTransparencyMask());
			} else{
				image = new Image(Display.getDefault(), imgData[0]);
			}

		} catch (IOException e) {
			// A missing or unreadable image is only printed; bgImage then becomes null and the
			// JSON is still read.
			e.printStackTrace();
		}
		
		bgImage  = image;
		
		File templateFile = new File(path + File.separator + templateName + ".tpl");
		BufferedReader br = new BufferedReader(new FileReader(templateFile));
		String line;
		StringBuilder sb = new StringBuilder();
		while((line = br.readLine()) != null) {
			sb.append(line);
		}
		br.close();
		JSONObject template = JSON.parseObject(sb.toString());
		templateName = template.getString("templateName");
		JSONObject dim = template.getJSONObject("dimension");
		// getIntValue gives 0 for an absent key, so a missing width or height loads as 0.
		dimension = new Point(dim.getIntValue("width"), dim.getIntValue("height")); 
		
		JSONArray nodes = template.getJSONArray("nodes");
		for (int i = 0; i < nodes.size(); i++) {
			JSONObject node = nodes.getJSONObject(i);
			TemplateNode templateNode = new TemplateNode( node.getString("name"), 
														  new Point(node.getIntValue("x"), node.getIntValue("y")), 
														  node.getString("fontName"), 
														  node.getIntValue("fondSize"), 
														  node.getIntValue("fondStyle") );
			// Nodes are appended to the current list without clearing it, so loading twice on one
			// instance repeats every node.
			this.nodes.add( templateNode );
		}
		
	}
}
