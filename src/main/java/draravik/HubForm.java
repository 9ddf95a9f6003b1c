/*
 * Runs one print job per press of the Print button. The window lists the serial ports, opens the
 * chosen one at 115200 baud and sends a fixed read command, then waits while the port's data
 * callback collects the reply up to a carriage return. The reply is split on '|' into the MU, UN,
 * HW, SW, BT and CF fields, and MU and UN are sent to the warehousing endpoint. The returned
 * deviceId is printed on hubqty labels, one label when app.ini cannot be read. The click handler
 * and the serial callback share comResult and chkRead, and the port is closed again at the end of
 * every job, whether it succeeded or failed.
 */
package draravik;

import com.alibaba.fastjson2.JSONObject;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import draravik.utils.AESUtil;
import draravik.utils.HttpUtil;

/**
 * Swing window that reads one device reply over a serial port, splits it into fields, registers the
 * device with the warehousing service and prints its labels on the default printer.
 */
public class HubForm extends JFrame {
    private JComboBox<String> cmbCom;
    private JComboBox<String> cmbBaud;
    private JTextArea memPrinted;
    private JTextArea memData;
    private JButton btnPrint;

    /**
     * Set by openSerialPort and read by readMUID, onRecCom and closeSerialPort; it holds the port
     * of the current job only.
     */
    private SerialPort serialPort;
    /**
     * Reply text collected by onRecCom on the serial library's callback thread and read by
     * readMUID on the thread that waits for it, which is why it is volatile; readMUID resets it to
     * empty before each send.
     */
    private volatile String comResult = "";
    /**
     * Handshake flag: readMUID sets it true before sending, onRecCom accepts data only while it is
     * true and sets it false once a line ending arrives, which ends readMUID's wait loop early.
     */
    private volatile boolean chkRead = false;
    /**
     * One less than the hubqty setting, so the print loop's bound i <= hubQty gives exactly hubqty
     * labels; for example hubqty=3 gives hubQty=2 and prints labels for i = 0, 1 and 2.
     */
    private int hubQty = 0;

    /**
     * The endpoint can be overridden with -Dwarehousing.url; otherwise the built-in address is
     * used.
     */
    private String warehousingUrl = System.getProperty("warehousing.url", "https://device-service.example/api/equipment/warehousing");

    /**
     * initComponents must run first, because loadSettings fills cmbCom through getComPorts and
     * needs the combo box to exist.
     */
    public HubForm() {
        initComponents();
        loadSettings();
    }

    private void initComponents() {
        setTitle("Hub Form");
        // Closing disposes only this window; the windowClosing listener below also releases the
        // serial port.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());

        // 创建主面板
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // 创建串口设置分组
        JPanel grpSerial = new JPanel(new GridBagLayout());
        grpSerial.setBorder(BorderFactory.createTitledBorder("Serial Settings"));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // COM端口
        gbc.gridx = 0; gbc.gridy = 0;
        grpSerial.add(new JLabel("COM Port:"), gbc);
        
        gbc.gridx = 1; gbc.gridy = 0;
        cmbCom = new JComboBox<>();
        grpSerial.add(cmbCom, gbc);

        // 波特率
        gbc.gridx = 0; gbc.gridy = 1;
        grpSerial.add(new JLabel("Baud Rate:"), gbc);
        
        gbc.gridx = 1; gbc.gridy = 1;
        // The list holds a single rate, and btnPrintClick uses its own fixed 115200 rather than
        // reading this box.
        cmbBaud = new JComboBox<>(new String[]{"115200"});
        cmbBaud.setSelectedItem("115200");
        grpSerial.add(cmbBaud, gbc);

        // 打印按钮
        gbc.gridx = 0; gbc.gridy = 2;
        gbc.gridwidth = 2;
        btnPrint = new JButton("Print");
        grpSerial.add(btnPrint, gbc);

        mainPanel.add(grpSerial, BorderLayout.NORTH);

        // 创建文本区域面板
        JPanel textPanel = new JPanel(new GridLayout(1, 2, 10, 0));
        
        // 打印区域
        memPrinted = new JTextArea(15, 30);
        memPrinted.setEditable(false);
        JScrollPane scrollPrinted = new JScrollPane(memPrinted);
        scrollPrinted.setBorder(BorderFactory.createTitledBorder("Output"));
        
        // 数据区域
        memData = new JTextArea(15, 30);
        memData.setEditable(false);
        JScrollPane scrollData = new JScrollPane(memData);
        scrollData.setBorder(BorderFactory.createTitledBorder("Data"));
        
        textPanel.add(scrollPrinted);
        textPanel.add(scrollData);
        
        mainPanel.add(textPanel, BorderLayout.CENTER);

        add(mainPanel);

        // 事件监听
        btnPrint.addActionListener(e -> btnPrintClick());

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeSerialPort();
            }
        });

        pack();
        setLocationRelativeTo(null);
    }

    private void loadSettings() {
        // 读取配置文件
        Properties props = new Properties();
        // app.ini is resolved against the process's working directory.
        try (FileInputStream in = new FileInputStream("app.ini")) {
            props.load(in);
            // A missing hubqty key defaults to "1", which gives hubQty 0 and one label; hubqty=0
            // gives -1, and then the print loop prints nothing.
            hubQty = Integer.parseInt(props.getProperty("hubqty", "1")) - 1;
        } catch (Exception e) {
            // A missing file or a non-numeric value falls back to one label.
            hubQty = 0;
        }
        
        // 获取COM端口列表
        getComPorts();
    }

    private void getComPorts() {
        cmbCom.removeAllItems();
        SerialPort[] ports = SerialPort.getCommPorts();
        for (SerialPort port : ports) {
            cmbCom.addItem(port.getSystemPortName());
        }
        
        // A single detected port is preselected, so the button works without a manual choice.
        if (cmbCom.getItemCount() == 1) {
            cmbCom.setSelectedIndex(0);
        }
    }

    /**
     * Runs open, read, parse, then submit and print, stopping at the first step that fails; the
     * finally block closes the port and re-enables the button on every path, including the early
     * returns.
     */
    private void btnPrintClick() {
        String selectedCom = (String) cmbCom.getSelectedItem();
        
        // Disabled first so that a second click cannot start a parallel job while this one is
        // still running.
        btnPrint.setEnabled(false);
        
        if (selectedCom == null || selectedCom.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please select COM port", "Information", JOptionPane.ERROR_MESSAGE);
            btnPrint.setEnabled(true);
            return;
        }
        
        try {
            // 打开串口
            int baudRate = 115200;
            // On failure there is no port to close, so only the button is restored.
            if (!openSerialPort(selectedCom, baudRate)) {
                memPrinted.append("Failed to open serial port\n");
                btnPrint.setEnabled(true);
                return;
            }
            
            // 读取MUID信息
            String muid = readMUID();
            // readMUID returns null after three failed tries; the close here is repeated by
            // finally, but closeSerialPort does nothing once the port is no longer open.
            if (muid == null || muid.isEmpty()) {
                memPrinted.append("Failed to read MUID\n");
                closeSerialPort();
                btnPrint.setEnabled(true);
                return;
            }
            
            // 解析和提交数据
            DeviceInfo deviceInfo = parseDeviceInfo(muid);
            if (deviceInfo == null) {
                memPrinted.append("Failed to parse device information\n");
                closeSerialPort();
                btnPrint.setEnabled(true);
                return;
            }
            
            // 提交到服务器并获取序列号
            submitToServerAndPrint(deviceInfo);
            
        } catch (Exception ex) {
            memPrinted.append("Error: " + ex.getMessage() + "\n");
            ex.printStackTrace();
        } finally {
            closeSerialPort();
            btnPrint.setEnabled(true);
        }
    }

    /**
     * Configures 8N1 at the given rate before opening, then attaches the data listener only if
     * openPort succeeded; any exception from the library is reported and turned into false.
     */
    private boolean openSerialPort(String portName, int baudRate) {
        try {
            serialPort = SerialPort.getCommPort(portName);
            serialPort.setBaudRate(baudRate);
            serialPort.setNumDataBits(8);
            serialPort.setNumStopBits(SerialPort.ONE_STOP_BIT);
            serialPort.setParity(SerialPort.NO_PARITY);
            // Semi-blocking reads return once at least one byte is there or after 1000 ms, which
            // bounds each readBytes call in onRecCom.
            serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 1000, 0);
            
            if (serialPort.openPort()) {
                memPrinted.append("Successfully opened port: " + portName + "\n");
                // The library calls this listener on its own thread; it only forwards
                // data-available events to onRecCom.
                serialPort.addDataListener(new SerialPortDataListener() {
                    @Override
                    public int getListeningEvents() {
                        return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
                    }            
                    @Override
                    public void serialEvent(SerialPortEvent event) {
                        if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
                            return;
                        }
                        onRecCom();
                    }
                });
                return true;
            }
            memPrinted.append("Failed to open port: " + portName + "\n");
            return false;
        } catch (Exception e) {
            memPrinted.append("Error opening serial port: " + e.getMessage() + "\n");
            return false;
        }
    }

    private void closeSerialPort() {
        if (serialPort != null && serialPort.isOpen()) {
            // The listener is detached before the port is closed, so no callback runs while the
            // port is closing.
            serialPort.removeDataListener();            
            serialPort.closePort();
            memPrinted.append("Serial port closed\n");
        }
    }

    /**
     * Makes up to three attempts, each of which sends the command, waits up to 2000 ms polling
     * chkRead every 10 ms, and then looks for a "$05|" frame ended by a carriage return. Example:
     * the reply "$05|MU1|UN2*AB\r\n" gives "$05|MU1|UN2*AB", which is returned as it stands. A
     * failed write, a reply with no '*' or an exception each use up one attempt.
     */
    private String readMUID() {
        int retryCount = 0;
        int maxRetries = 3;
        
        while (retryCount < maxRetries) {
            retryCount++;
            // Armed before the write, so that a reply arriving straight after the command is
            // already accepted by onRecCom.
            chkRead = true;
            comResult = "";
            
            try {
                // 发送读取命令
                String command = "$05||*05\r\n";
                byte[] commandBytes = command.getBytes();
                int bytesWritten = serialPort.writeBytes(commandBytes, commandBytes.length);
                
                // writeBytes returns -1 on a write error; in that case continue skips the wait,
                // and the attempt still counts toward the three.
                if (bytesWritten != -1) {
                    memPrinted.append("Command sent: " + command);
                }else{
                    memPrinted.append("Failed to write command\n");
                    continue;
                }
                
                // 等待响应（2秒超时）
                long startTime = System.currentTimeMillis();
                // The loop ends early when onRecCom clears chkRead; otherwise it ends after 2000
                // ms with whatever partial text has arrived.
                while (chkRead && (System.currentTimeMillis() - startTime) < 2000) {
                    Thread.sleep(10);
                }
                
                // Not trimmed: the carriage return that ends the reply is looked for below.
                String response = comResult;
                memPrinted.append("Serial response: " + response.trim() + "\n");
                
                // The text is matched in upper case because onRecCom converts everything it
                // receives.
                if (response.contains("$05|") && response.contains("\r")) {
                    // 提取MUID数据
                    int startPos = response.indexOf("$05|");
                    // Cutting at "$05|" drops anything before the frame, such as leftover bytes
                    // from an earlier reply.
                    String data = response.substring(startPos);
                    int crPos = data.indexOf("\r");
                    
                    // crPos is 0 only when the carriage return is the first character, which
                    // cannot happen after "$05|"; the test keeps an empty result out.
                    if (crPos > 0) {
                        data = data.substring(0, crPos);
                        String trimmedData = data.trim();
                        
                        // 提取CRC
                        int crcPos = trimmedData.indexOf("*");
                        // A frame needs a '*' after its first character to be accepted; otherwise
                        // this attempt is reported as invalid.
                        if (crcPos > 0) {
                            String muidData = trimmedData.substring(2, crcPos - 1);
                            String crcValue = trimmedData.substring(crcPos + 1, crcPos + 3);
                            // The returned frame starts at "$05|" and ends just before the
                            // carriage return, with the '*' and the two characters after it still
                            // in place.
                            return data;
                        }
                    }
                }
                
                memPrinted.append("Retry " + retryCount + " - Invalid response\n");
                
            } catch (Exception e) {
                memPrinted.append("Error reading MUID: " + e.getMessage() + "\n");
            }
        }
        
        memPrinted.append("Failed to read MUID after " + maxRetries + " attempts\n");
        return null;
    }
    
    private void onRecCom () {
        // Data that arrives while no read is pending is neither read nor stored.
        if (!chkRead) return;

        try {
            byte[] buffer = new byte[1024];
            // Reads at most 1024 bytes per event; a longer reply is collected over several events
            // and appended piece by piece.
            int bytesRead = serialPort.readBytes(buffer, buffer.length);
            
            if (bytesRead > 0) {
                String data = new String(buffer, 0, bytesRead);
                // Appending, not replacing, lets a reply split across events build up into one
                // string.
                comResult += data.toUpperCase();
                memPrinted.append("comResult=" + comResult);

                // contains("\r\n") also covers a line ending that arrives in the middle of a chunk
                // followed by more text, which endsWith("\r") alone would miss.
                if (comResult.endsWith("\r") || comResult.contains("\r\n")) {
                    memPrinted.append("串口连接成功");
                    chkRead = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private DeviceInfo parseDeviceInfo(String data) {
        try {
            // Splitting "$05|MU1|UN2*AB" gives "$05", "MU1" and "UN2*AB"; fields whose prefix is
            // not listed below are skipped, and absent fields stay null.
            String[] parts = data.split("\\|");
            DeviceInfo info = new DeviceInfo();
            
            for (String part : parts) {
                // The MU field keeps its two-letter prefix; submitToServerAndPrint removes it
                // later.
                if (part.startsWith("MU")) {
                    info.muId = part;
                } else if (part.startsWith("UN")) {
                    // Rebuilds the field with the same "UN" prefix, so unId equals the whole part.
                    info.unId = "UN" + part.substring(2);
                } else if (part.startsWith("HW")) {
                    // The HW, SW, BT and CF values drop their prefix; the last field of the frame
                    // keeps the '*' and the characters after it, because the frame is not cut at
                    // '*'.
                    info.hw = part.substring(2);
                } else if (part.startsWith("SW")) {
                    info.sw = part.substring(2);
                } else if (part.startsWith("BT")) {
                    info.bt = part.substring(2);
                } else if (part.startsWith("CF")) {
                    info.cf = part.substring(2);
                }
            }
            
            return info;
        } catch (Exception e) {
            memPrinted.append("Error parsing device info: " + e.getMessage() + "\n");
            return null;
        }
    }

    /**
     * Logs the parsed fields and then registers the device, returning without printing if
     * registration fails. On success it prints the same label text, serial|MU field|BT value
     * followed by "QRv1.0", once per loop pass.
     */
    private void submitToServerAndPrint(DeviceInfo deviceInfo) {
        memPrinted.append("Submitting device info to server...\n");
        memPrinted.append("MU: " + deviceInfo.muId + "\n");
        memPrinted.append("UN: " + deviceInfo.unId + "\n");
        memPrinted.append("HW: " + deviceInfo.hw + "\n");
        memPrinted.append("SW: " + deviceInfo.sw + "\n");
        memPrinted.append("BT: " + deviceInfo.bt + "\n");
        memPrinted.append("CF: " + deviceInfo.cf + "\n");
        
        // 设备入库，与Demo1相同：MU去掉"MU"标记，s-key为其AES加密值
        String sbxlh;
        try {
            // Removes the "MU" prefix; if no MU field was parsed, muId is null, and the exception
            // is caught below and reported as a failed registration.
            String mu = deviceInfo.muId.substring(2);
            Map<String, String> header = new HashMap<>();
            header.put("s-key", AESUtil.encrypt(mu));
            Map<String, String> param = new HashMap<>();
            param.put("mu", mu);
            param.put("un", deviceInfo.unId);
            String s = HttpUtil.doGet(warehousingUrl, header, param);
            JSONObject jsonObject = JSONObject.parseObject(s);
            // Only rescode 200 counts as success; a response with no rescode unboxes null, throws,
            // and ends in the catch below.
            if (jsonObject.getInteger("rescode") != 200) {
                memPrinted.append("Device registration failed: " + s + "\n");
                return;
            }
            // The deviceId from the response's data object becomes the serial number, which is
            // printed both above the QR code and as the first field of its text.
            sbxlh = jsonObject.getJSONObject("data").getString("deviceId");
        } catch (Exception e) {
            memPrinted.append("Device registration failed: " + e.getMessage() + "\n");
            return;
        }
        
        memPrinted.append("Device serial: " + sbxlh + " | " + deviceInfo.muId + " | " + deviceInfo.bt + "QRv1.0 (Device registered successfully)\n");
        
        // 打印标签
        for (int i = 0; i <= hubQty; i++) {
            // Runs hubQty + 1 times, so a hubqty of 2 prints two identical labels.
            printQRCode(sbxlh, sbxlh + "|" + deviceInfo.muId + "|" + deviceInfo.bt + "QRv1.0");
        }
    }

    private void printQRCode(String sbxlh, String qrData) {
        memPrinted.append("Printing QR Code: " + qrData + "\n");
        try {
            // 在默认打印机上打印与Demo1相同的标签：上方序列号，下方二维码
            Demo1.printQRCodeDirectly(Demo1.generateQRCode(qrData, 200, 200), null, sbxlh);
        } catch (Exception e) {
            memPrinted.append("Print failed: " + e.getMessage() + "\n");
        }
    }

    /**
     * Holds the fields parsed from one reply, each null when the reply lacks that field.
     */
    private static class DeviceInfo {
        String muId;
        String unId;
        String hw;
        String sw;
        String bt;
        String cf;
    }

    public static void main(String[] args) {
        // The window is built on the Swing event thread; if the system look and feel cannot be
        // set, the default one is used and the error is only printed.
        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            new HubForm().setVisible(true);
        });
    }
}
