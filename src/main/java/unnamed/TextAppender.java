package unnamed;

public class TextAppender {
	
	/**
	Appends the text String to the specified buffer.
	*/
	public void appendText(int offset, String text, StringBuffer buffer) {
		buffer.append(text);
	}

}
