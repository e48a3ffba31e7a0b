/*
 * Contract for passing text content in and out and for enabling navigation buttons.
 */
package ri.core.rlinda.editor;

public interface GetSetContent
{
	public void setContent(String content);
	public String getContent();
	public void enableNavButtons();
}
