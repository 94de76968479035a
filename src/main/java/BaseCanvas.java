/*
 * Declares an empty abstract base for canvases drawn on the Nokia full-screen canvas.
 */
import com.nokia.mid.ui.FullCanvas;

public abstract class BaseCanvas extends FullCanvas
{
}
