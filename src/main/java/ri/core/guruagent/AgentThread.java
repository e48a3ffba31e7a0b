/*
 * Runs one GuruAgentFunction on its own thread by calling doExecute(false) from run, and does
 * nothing if the function is null. The main method builds a function from a CFF file with
 * GuruAgent_NEW.createInitializeFromCff. It sets the file's name as the agent title and starts the
 * function on a new AgentThread.
 */
package ri.core.guruagent;

import java.io.File;
import java.io.FileReader;

import ri.core.cff.CffReader;

/**
    Thread running an agentFunction
**/
public class AgentThread extends Thread {
    private GuruAgentFunction _agentFunction = null;

    public AgentThread(GuruAgentFunction agentFunction) {
        _agentFunction = agentFunction;
    }

    @Override
    public void run() {
        if (_agentFunction != null)
            _agentFunction.doExecute(false);
    }

    @Override
    public String toString() {
        return "Agent Thread, Function=" + _agentFunction;
    }

    public static void main(String[] args) {
        String filename = "C:/pgms/workspace/GuruApplication/GFKF0X2A_GuruAgent/debug.cff";
        File file = new File(filename);
        try {
            String title = file.getName();
            CffReader din = new CffReader(new FileReader(file));
            // A null result is reported and no thread is started, and any exception while reading
            // or parsing is printed.
            GuruAgentFunction agentFunction = GuruAgent_NEW.createInitializeFromCff(din);
            if (agentFunction == null)
                System.out.println("Error. No agent function created");
            else {
                agentFunction.setAgentTitle(title);
                AgentThread agentThread = new AgentThread(agentFunction);
                agentThread.start();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
