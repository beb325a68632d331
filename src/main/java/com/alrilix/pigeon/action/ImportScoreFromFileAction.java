/*
 * Imports race scores from a text file into the live race view. Each non-blank line is decoded as
 * GBK and split into fields, and all rows go to an import dialog along with the pane's race and an
 * empty score list. On OK, each score the dialog left in that list is saved and added to the view,
 * unless a result with the same race and ring number already exists. I/O errors are printed and
 * not rethrown.
 */
package com.alrilix.pigeon.action;

import com.alrilix.pigeon.control.LiveRacePane;
import com.alrilix.pigeon.dialog.ImportScoreFileDialog;
import com.alrilix.pigeon.entity.Score;
import com.alrilix.pigeon.service.local.DataAccessException;
import com.alrilix.pigeon.service.local.ServiceFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;

public class ImportScoreFromFileAction implements IAction {
	private String fileName;
	private LiveRacePane view;
	/* (non-Javadoc)
	 * @see com.alrilix.pigeon.action.IAction#perform()
	 */
	@Override
	public void perform() throws ActionException {
		File file = new File(fileName);

		BufferedReader fr = null;
		
		List<List<String>> data = new ArrayList<List<String>>();
		List<Score> scores = new ArrayList<Score>();
		try {
			// Decoding is fixed to GBK, whatever the platform's default charset is.
			fr = new BufferedReader(new InputStreamReader(new FileInputStream(file), "gbk"));
			String line;
			while((line = fr.readLine()) != null){
				// Empty lines are skipped, so no empty row reaches the dialog.
				if (line != null && !"".equals(line)) {
					List<String> fields = splitLine(line);
					if (fields != null) {
						data.add(fields);
					}
				}
			}
			
			ImportScoreFileDialog dial = new ImportScoreFileDialog(view.getShell(), SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE);
			dial.setData(data);
			dial.setRace(view.getRace());
			// The dialog gets this still-empty list, and the loop below reads whatever it holds
			// after the dialog closes.
			dial.setScores(scores);
			if(SWT.OK == dial.open()) {
				for (Score score : scores) {
					try {
						Score existance = ServiceFactory.getService().getGameResultByRingNumber(score.getRaceNumber(), score.getRingNumber());
						// A score whose race and ring number already have a result is skipped, not
						// overwritten.
						if (existance == null) {
							ServiceFactory.getService().saveScore(score);
							view.getManager().addOrUpdateScore(score);
						}
					} catch (DataAccessException e) {
						// A failure on one score is printed, and the loop moves on to the next.
						e.printStackTrace();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}
	/**
	 * Separators are space, tab, comma and semicolon. Runs of them collapse, and leading or
	 * trailing ones add no field, so " A12, 3;;4 " gives [A12, 3, 4]. The result is never null.
	 */
	private List<String> splitLine(String line) {
		List<String> buf = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		char[] chars = line.toCharArray();
		for (int i=0; i < chars.length; i++) {
			if (chars[i] == ' ' || chars[i] == '\t' || chars[i] == ',' || chars[i] == ';') {
				if (sb.length() > 0){
					buf.add(sb.toString());
					sb.delete(0, sb.length());					
				}
	
			} else {
				sb.append(chars[i]);
			}
		}
		// Adds the last field when the line does not end with a separator.
		if (sb.length() > 0){
			buf.add(sb.toString());
			sb.delete(0, sb.length());
		}

		return buf;
	}
	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setView(LiveRacePane liveRacePane) {
		this.view = liveRacePane;
	}
}
