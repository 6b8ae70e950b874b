package net.pritenia.adaptation.elements;

// constants shared by the framework
public class MHConstants {
	// line end written after each log line
	public static final byte[] CR_LF = {'\r', '\n'};
}
