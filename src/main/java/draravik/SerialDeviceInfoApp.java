package draravik;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

public class SerialDeviceInfoApp extends JFrame {

    // GUI组件
    private JComboBox<String> portComboBox;
    private JTextField baudRateField;
    private JButton connectButton;
    private JButton sendCommandButton;
    private JTextArea logArea;

    // 串口相关
    private SerialPort selectedPort;
    /** The ports in the combo's order as of the last refresh, which toggleConnect indexes. */
    private SerialPort[] ports;
    private final Object portLock = new Object();

    //组装结果
    private StringBuffer resultData=new StringBuffer();
    /**
     * False while a command's worker polls the port, so that the listener leaves the reply to it.
     */
    private volatile boolean chkRead = true;

    public SerialDeviceInfoApp() {
        // 窗口设置
        setTitle("云理疗设备入库系统");
        setSize(800, 400);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setLayout(new BorderLayout());

        // 顶部面板 - 串口配置
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new FlowLayout());

        topPanel.add(new JLabel("串口:"));
        portComboBox = new JComboBox<>();
        refreshPorts();
        topPanel.add(portComboBox);

        topPanel.add(new JLabel("波特率:"));
        baudRateField = new JTextField("115200", 10);
        topPanel.add(baudRateField);

        connectButton = new JButton("打开串口");
        connectButton.addActionListener(e -> toggleConnect());
        topPanel.add(connectButton);

        sendCommandButton = new JButton("获取设备信息");
        sendCommandButton.addActionListener(e -> sendCommand());
        sendCommandButton.setEnabled(false);
        topPanel.add(sendCommandButton);

        JButton refreshButton = new JButton("刷新串口");
        refreshButton.addActionListener(e -> refreshPorts());
        topPanel.add(refreshButton);

        add(topPanel, BorderLayout.NORTH);

        // 日志区域
        logArea = new JTextArea();
        logArea.setEditable(false);
        add(new JScrollPane(logArea), BorderLayout.CENTER);

        log("请选择串口并点击【打开串口】");
    }

    private void refreshPorts() {
        portComboBox.removeAllItems();
        ports = SerialPort.getCommPorts();
        for (SerialPort port : ports) {
            portComboBox.addItem(port.getSystemPortName() + " - " + port.getDescriptivePortName());
        }

        if (ports.length == 0) {
            portComboBox.addItem("未找到串口");
        }
    }

    private void toggleConnect() {
        if (selectedPort != null && selectedPort.isOpen()) {
            // 关闭串口
            selectedPort.closePort();
            selectedPort.removeDataListener();
            selectedPort = null;
            connectButton.setText("打开串口");
            sendCommandButton.setEnabled(false);
            log("串口已关闭");
        } else {
            // 打开串口
            int selectedIndex = portComboBox.getSelectedIndex();
            if (selectedIndex < 0) {
                return;
            }

            // The combo index points into the ports listed by refreshPorts. A "not found"
            // placeholder at index 0 with no ports is caught by this check.
            if (selectedIndex >= ports.length) {
                JOptionPane.showMessageDialog(this, "无效的串口选择");
                return;
            }

            selectedPort = ports[selectedIndex];
            int baudRate;
            try {
                // The baud text is parsed only after the port object is chosen. An invalid number
                // returns before the port is opened.
                baudRate = Integer.parseInt(baudRateField.getText().trim());
            } catch (NumberFormatException e) {
                JOptionPane.showMessageDialog(this, "波特率格式错误");
                return;
            }



            if (selectedPort.openPort()) {
                // 配置串口
                selectedPort.setBaudRate(baudRate);
                selectedPort.setNumDataBits(8);
                selectedPort.setNumStopBits(SerialPort.ONE_STOP_BIT);
                selectedPort.setParity(SerialPort.NO_PARITY);
                // In semi-blocking mode, a read waits up to 2000 ms for at least one byte. The
                // write timeout is 0.
                selectedPort.setComPortTimeouts(
                        SerialPort.TIMEOUT_READ_SEMI_BLOCKING,
                        2000, 0);



                selectedPort.addDataListener(new SerialPortDataListener() {
                    @Override
                    public int getListeningEvents() {
                        return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
                    }

                    @Override
                    public void serialEvent(SerialPortEvent event) {
                        if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE || !chkRead) {
                            return;
                        }

                        synchronized (portLock) {
                            // This runs on the serial library's thread. The lock stops it from
                            // racing the polling loop in sendCommand, which reads from the same
                            // port, and the log line is handed to the event dispatch thread.
                            byte[] newData = new byte[selectedPort.bytesAvailable()];
                            int len = selectedPort.readBytes(newData, newData.length);

                            String data = new String(newData, 0, len, StandardCharsets.UTF_8);
                            SwingUtilities.invokeLater(() -> log("收到: " + data.trim()));
                            // Trimmed data accumulates here until sendCommand clears it before
                            // the next send. Line breaks between chunks are lost.
                            resultData.append(data.trim());

                        }
                    }
                });

                connectButton.setText("关闭串口");
                sendCommandButton.setEnabled(true);
                log("串口 " + selectedPort.getSystemPortName() + " 打开成功，波特率: " + baudRate);
            } else {
                JOptionPane.showMessageDialog(this, "无法打开串口");
            }
        }

        // This runs after both the open and the close branches, and also when opening fails. It
        // logs whatever has accumulated so far.
        log("-----reslut1==="+resultData.toString());
    }

    private void sendCommand() {
        if (selectedPort == null || !selectedPort.isOpen()) {
            log("串口未打开");
            return;
        }

        // Cleared before each send, as in Demo1, so that done() logs only this command's reply.
        resultData.setLength(0);

        // The button stays disabled until done() runs, so only one command is in flight at a time.
        sendCommandButton.setEnabled(false);
        chkRead = false;
        log("正在发送命令...");

        // 使用SwingWorker在后台发送命令，避免阻塞UI
        SwingWorker<String, String> worker = new SwingWorker<>() {
            @Override
            protected String doInBackground() throws Exception {
                // The command is a fixed ASCII frame ending in CR LF.
                String command = "$05||*05\r\n";


                // 将命令转换为字节数组
                byte[] commandBytes = command.getBytes(StandardCharsets.US_ASCII);
                // publish hands the message to process, because the background thread must not
                // touch Swing components directly.
                publish("selectedPort=" + selectedPort.getNumDataBits());

                // 发送命令
                int bytesWritten = selectedPort.writeBytes(commandBytes, commandBytes.length);
                publish("发送: " + command.trim() + " (" + bytesWritten + " 字节)");

                // 等待响应
                long timeout = 10000; // 10秒超时
                long startTime = System.currentTimeMillis();
                StringBuilder response = new StringBuilder();

                // Poll for up to 10 s and stop once the response holds CR LF, also when it is
                // split across two reads.
                while (System.currentTimeMillis() - startTime < timeout) {
                    synchronized (portLock) {
                        // The length is read twice, so the buffer size follows the second call.
                        // readBytes returns the count actually read, and only that much is
                        // decoded. Bytes read here go to resultData too, which done() logs.
                        if (selectedPort.bytesAvailable() > 0) {
                            byte[] buffer = new byte[selectedPort.bytesAvailable()];
                            int len = selectedPort.readBytes(buffer, buffer.length);
                            String data = new String(buffer, 0, len, StandardCharsets.UTF_8);
                            response.append(data);
                            resultData.append(data.trim());

                            // 检查是否收到完整的响应
                            if (response.indexOf("\r\n") >= 0) {
                                break;
                            }
                        }
                    }
                    // The sleep is outside the lock.
                    Thread.sleep(10); // 避免CPU占用过高
                }

                // An empty response gives a timeout marker, which done() reports.
                if (response.length() == 0) {
                    return "ERROR_TIMEOUT"; // 超时错误
                }

                return response.toString().trim();
            }

            @Override
            protected void process(List<String> chunks) {
                // 处理进度更新
                for (String message : chunks) {
                    log(message);
                }
            }

            @Override
            protected void done() {
                // done() also runs after an exception in doInBackground, so the button is always
                // re-enabled and the listener reads again.
                log("-----reslut2==="+resultData.toString());

                sendCommandButton.setEnabled(true);
                chkRead = true;
                try {
                    // get() gives the worker's response or timeout marker, or rethrows its error.
                    String result = get();
                    log("ERROR_TIMEOUT".equals(result) ? "设备无响应，通信超时（10秒）" : "响应: " + result);
                } catch (Exception e) {
                    log("通信异常: " + e.getMessage());
                }
            }
        };

        worker.execute();
    }





    private void log(String message) {
        // 带时间戳输出日志
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String timestamp = LocalDateTime.now().format(formatter);
        logArea.append("[" + timestamp + "] " + message + "\n");
        logArea.setCaretPosition(logArea.getDocument().getLength());
    }

    public static void main(String[] args) {
        // 使用SwingUtilities确保在EDT线程中运行GUI
        SwingUtilities.invokeLater(() -> {
            try {
                // 使用系统外观
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
                e.printStackTrace();
            }

            new SerialDeviceInfoApp().setVisible(true);
        });
    }
}
