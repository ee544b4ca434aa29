import ca.quavivex.EPMVPMInterop.EPMToVPMMsg;
import ca.quavivex.EPMVPMInterop.VPMToEPMMsg;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Does the caller's part: reads a message file and prints it converted.
 * Usage: epm MESSAGE.xml COUNT | vpm PACKAGE.xml COUNT CORRELATION-ID
 */
public class ConvertMessages {
	/**
	 * Any first argument other than "epm" takes the package branch, which also reads args[3] as
	 * the correlation id.
	 */
	public static void main(String[] args) throws Exception {
		String text = Files.readString(Path.of(args[1]));
		int count = Integer.parseInt(args[2]);
		if ("epm".equals(args[0])) {
			EPMToVPMMsg msg = new EPMToVPMMsg();
			msg.parseEPMXML(text, count);
			System.out.println(msg.buildVPMXML(count));
		} else {
			VPMToEPMMsg msg = new VPMToEPMMsg();
			msg.parseVPMXML(text, count);
			System.out.println(msg.buildEPMXML(new String[] { args[3] }));
		}
	}
}
