package raldelin.kwt.event;

public interface TextListener extends EventListener{
	void textValueChanged(TextEvent e);
}
