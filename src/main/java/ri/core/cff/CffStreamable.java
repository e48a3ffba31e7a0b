package ri.core.cff;

import java.io.IOException;

/** An object that reads itself from, and writes itself to, CFF text. */
public interface CffStreamable
{
    public Boolean cffStreamIn(CffReader din) throws IOException;
    public void cffStreamOut(CffWriter dout) throws IOException;
}
