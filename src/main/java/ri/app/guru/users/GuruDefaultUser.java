package ri.app.guru.users;

import ri.core.util.RiNumC;

/** The Guru's default user. */
public class GuruDefaultUser
{
    /** The time stamp that starts a CFF object (its first line), as CffWriter.writeFirstLine writes it. */
    public static String createTimeStamp()
    {
        return (new RiNumC()).toString();
    }
}
