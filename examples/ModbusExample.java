import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.modbus.ModbusIO;
import org.galvirio.ccs.drivers.modbus.ModbusIOFtdi;
import org.galvirio.ccs.drivers.modbus.ModbusIONet;

// Sends one Modbus request and prints the reply in hex; see README.md.
public class ModbusExample {

    public static void main(String[] args) throws DriverException {
        ModbusIO io = args[0].equals("ftdi") ? new ModbusIOFtdi() : new ModbusIONet();
        String hex = args[3];
        // Six header bytes, the message, then two bytes for the CRC.
        byte[] cmnd = new byte[6 + hex.length() / 2 + 2];
        for (int j = 0; j < hex.length() / 2; j++) {
            cmnd[6 + j] = (byte) Integer.parseInt(hex.substring(2 * j, 2 * j + 2), 16);
        }
        byte[] resp = new byte[6 + 256];
        io.open(args[1], Integer.parseInt(args[2]));
        int leng;
        try {
            leng = io.send(cmnd, resp, 1000);
        } finally {
            io.close();
        }
        StringBuilder text = new StringBuilder();
        for (int j = 6; j < leng; j++) {
            text.append(String.format("%02x", resp[j]));
        }
        System.out.println(text);
    }

}
