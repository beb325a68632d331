/*
 * Lazily builds and caches one logger named after this package, attaching on first use a file
 * handler that writes one formatted line per record.
 */
package com.alrilix.simpleorm;

import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class Util{
	
	private static Logger logger;
	
	public static Logger getLogger(){
		if(logger==null){
			logger=Logger.getLogger(Util.class.getPackage().getName());
			// set formatter
			Formatter fmt=new Formatter() {
				
				@Override
				public String format(LogRecord record) {
					String clazz=record.getSourceClassName();
					// Lines look like [INFO][date time][FVDevice#connectConfirm] message, with the
					// source class cut after its last dot and a CRLF ending.
					return String.format("[%1$s][%2$tD %2$tT][%3$s#%4$s] %5$s\r\n", 
							record.getLevel(),
						new Date(record.getMillis()),
						clazz.substring(clazz.lastIndexOf('.')+1,clazz.length()),
						record.getSourceMethodName(),
						record.getMessage());
				}
			};
			try{
				// data.log is appended to across restarts as a single file capped at 5 MB; if it
				// cannot be opened the error is swallowed and the logger is returned without a
				// file handler.
				FileHandler fh=new FileHandler("data.log",1024*1024*5,1,true);
				fh.setFormatter(fmt);
				logger.addHandler(fh);
			}catch (Exception e){
				// ignore
			}

		}
		return logger;
	}
}
