/*
 * Connects to a chosen serial port and reads the device reply in two ways. Opening the port
 * through toggleConnect attaches a listener that appends the incoming text, upper-cased, to
 * comResult while chkRead is true. It then sends the read command up to three times, waiting up to
 * two seconds each time for a carriage return, and closes the port again if no reply holds "$05|"
 * and a carriage return. The send button instead runs a SwingWorker that polls the port directly
 * for up to ten seconds until "\r\n" arrives. After a good reply chkRead stays false, so the
 * listener ignores later data and leaves it for that worker.
 */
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

public class HubForm3 extends JFrame {
    private JComboBox<String> portComboBox;
    private JTextField baudRateField;
    private JButton connectButton;
    private JButton sendCommandButton;
    private JTextArea logArea;

    private SerialPort selectedPort;
    /** The ports in the combo's order as of the last refresh, which toggleConnect indexes. */
    private SerialPort[] ports;
    private final Object portLock = new Object();
    /**
     * Written by the serial listener thread and read by toggleConnect; toggleConnect clears it
     * before every attempt.
     */
    private StringBuffer comResult = new StringBuffer();
    /**
     * Set true before each send in toggleConnect and cleared by the listener on the first chunk
     * that holds a carriage return; that flag change ends toggleConnect's wait loop.
     */
    private volatile boolean chkRead = true;

    public HubForm3() {
        setSize(800, 400);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setLayout(new BorderLayout());

        // 顶部面板
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new FlowLayout());

        topPanel.add(new JLabel("串口:"));
        portComboBox = new JComboBox<>();
        // Must run after portComboBox is created, because it fills the combo box and sets ports.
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

        // 日志区
        logArea = new JTextArea();
        logArea.setEditable(false);
        add(new JScrollPane(logArea), BorderLayout.CENTER);

        log("请选择串口并点击【打开串口】");
    }

    /**
     * Keeps ports and the combo entries in the same order, so combo index i is ports[i]; each
     * entry reads "system name - descriptive name".
     */
    private void refreshPorts() {
        portComboBox.removeAllItems();
        ports = SerialPort.getCommPorts();
        for (SerialPort port : ports) {
            portComboBox.addItem(port.getSystemPortName() + " - " + port.getDescriptivePortName());
        }
        // The placeholder entry makes index 0 valid, so toggleConnect checks the index against the
        // port list.
        if (ports.length == 0) {
            portComboBox.addItem("未找到串口");
        }
    }

    /**
     * Works as a toggle: if a port is open it closes it, otherwise it opens the selected one and
     * then reads the device straight away. The read part is skipped when the method ends with no
     * open port, which also covers its own recursive call after three failed attempts.
     */
    private void toggleConnect() {
        log("进入toggleConnect");

        if (selectedPort != null && selectedPort.isOpen()) {
            // 关闭串口
            selectedPort.closePort();
            // selectedPort is cleared here, and the check after the if/else then returns before
            // any read is tried.
            selectedPort.removeDataListener();
            selectedPort = null;

            connectButton.setText("打开串口");
            sendCommandButton.setEnabled(false);
            log("串口已关闭");
        } else {
            // 打开串口
            int selectedIndex = portComboBox.getSelectedIndex();
            // A negative index means that nothing is selected in an empty combo box.
            if (selectedIndex < 0) return;

            // The combo is indexed against the list of the last refresh, which it shows.
            if (selectedIndex >= ports.length) {
                JOptionPane.showMessageDialog(this, "无效的串口选择");
                return;
            }
            selectedPort = ports[selectedIndex];

            int baudRate;
            try {
                // Only a number is accepted; anything else leaves the port closed and shows a
                // message.
                baudRate = Integer.parseInt(baudRateField.getText().trim());
            } catch (NumberFormatException e) {
                JOptionPane.showMessageDialog(this, "波特率格式错误");
                return;
            }

            // 配置串口
            if (selectedPort.openPort()) {
                selectedPort.setBaudRate(baudRate);
                selectedPort.setNumDataBits(8);
                selectedPort.setNumStopBits(SerialPort.ONE_STOP_BIT);
                selectedPort.setParity(SerialPort.NO_PARITY);
                // The 2000 ms semi-blocking timeout applies to readBytes calls; the listener reads
                // only bytesAvailable() bytes, so its reads do not wait.
                selectedPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 2000, 0);

                // 添加数据监听器（事件驱动）
                selectedPort.addDataListener(new SerialPortDataListener() {
                    @Override
                    public int getListeningEvents() {
                        return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
                    }

                    @Override
                    public void serialEvent(SerialPortEvent event) {
                        if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE || !chkRead)
                            return;
                        log("99999999");
                        // 读取收到的数据
                        byte[] newData = new byte[selectedPort.bytesAvailable()];
                        selectedPort.readBytes(newData, newData.length);
                        String dataStr = new String(newData, StandardCharsets.UTF_8);

                        comResult.append(dataStr.toUpperCase());

                        // 检查是否收到回车符
                        if (dataStr.contains("\r")) {
                            log("检查收到回车符");
                            chkRead = false;
                        }
                    }
                });

                connectButton.setText("关闭串口");
                sendCommandButton.setEnabled(true);
                log("ababababab");

            } else {
                JOptionPane.showMessageDialog(this, "无法打开串口");
            }
        }
        // 串口已关闭或未能打开时不进行读取
        if (selectedPort == null || !selectedPort.isOpen()) {
            return;
        }
        logArea.append("尝试最多3次读取设备信息");
        String comResultStr = null;
        for (int i = 1; i <= 3; i++) {
            chkRead=true;
            // Each attempt starts with empty text and flushed port buffers, and the 100 ms pause
            // lets the flush settle before the command is written.
            comResult.setLength(0);
            selectedPort.flushIOBuffers();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // ignore
            }
            String command = "$05||*05\r\n";
            // The command is ASCII only, so its character count equals its UTF-8 byte count.
            selectedPort.writeBytes(command.getBytes(StandardCharsets.UTF_8), command.length());

            // 最多等待2秒，直到监听器收到回车符
            long startTime = System.currentTimeMillis();  // 记录开始时间
            while (chkRead && (System.currentTimeMillis() - startTime) < 2000) {
                try {
                    Thread.sleep(10);  // 每隔10ms检查一次
                } catch (InterruptedException e) { }
            }
            comResultStr = comResult.toString().trim();
            log("第 " + i + " 次响应: " + comResultStr + "\n");

            // The carriage return is looked for in the untrimmed reply, as trim() removes it.
            if (!(comResultStr.contains("$05|") && comResult.indexOf("\r") >= 0)) {
                if (i == 3) {
                    log("三次均未收到有效响应！\n");
                    // After three failures the port is closed through this method's close branch.
                    toggleConnect();
                    return;
                }
                continue;
            }

            log("收到响应：" + comResultStr);
            // On success chkRead has already been cleared by the listener, because the carriage
            // return can only have come through it.
            break;

        }
    }

    /**
     * Needs an open port; the button stays disabled from here until done() runs, so only one
     * worker exists at a time.
     */
    private void sendCommand() {
        if (selectedPort == null || !selectedPort.isOpen()) {
            log("串口未打开");
            return;
        }

        // 禁用按钮，防止重复点击
        sendCommandButton.setEnabled(false);
        log("正在发送命令...");

        // 使用 SwingWorker 在后台线程执行串口通信
        SwingWorker<String, String> worker = new SwingWorker<String, String>() {
            @Override
            protected String doInBackground() throws Exception {
                // === 以下是串口通信逻辑 ===

                String command = "$05||*05\r\n";  // 或根据协议修改
                byte[] commandBytes = command.getBytes(StandardCharsets.US_ASCII);
                // 可选：打印发送内容
                publish("selectedPort="+selectedPort.getNumDataBits());
                int bytesWritten = selectedPort.writeBytes(commandBytes, commandBytes.length);
                publish("发送: " + command.trim() + " (" + bytesWritten + " 字节)");

                // --- 接收响应（带超时控制）---
                long timeout = 10000; // 10秒超时
                long startTime = System.currentTimeMillis();
                StringBuilder response = new StringBuilder();

                // Polls every 10 ms and reads only bytes already available, so no read waits on
                // the port timeout; the loop ends on "\r\n" or after 10000 ms.
                while (System.currentTimeMillis() - startTime < timeout) {
                    // 非阻塞读取（如果 readBytes 阻塞，可用 bytesAvailable）
                    synchronized (portLock) {
                        if (selectedPort.bytesAvailable() > 0) {
                            byte[] buffer = new byte[selectedPort.bytesAvailable()];
                            int len = selectedPort.readBytes(buffer, buffer.length);
                            String data = new String(buffer, 0, len, StandardCharsets.UTF_8);
                            response.append(data);

                            // 判断是否收到完整响应（根据你的设备协议）
                            if (response.indexOf("\r\n") >= 0) {
                                break; // 收到结束符，退出循环
                            }
                        }
                    }
                    Thread.sleep(10); // 避免空转
                }

                // ERROR_TIMEOUT means no bytes at all; a partial reply without "\r\n" is returned
                // trimmed, as an ordinary result.
                if (response.length() == 0) {
                    return "ERROR_TIMEOUT";
                }

                return response.toString().trim(); // 返回响应
            }

            @Override
            protected void process(List<String> chunks) {
                // 在 EDT 线程中处理中间结果（比如打印日志）
                for (String message : chunks) {
                    log(message);
                }
            }

            @Override
            protected void done() {
                // 在 EDT 线程中执行，可安全操作 GUI
                sendCommandButton.setEnabled(true);

                try {
                    // get() rethrows any exception from doInBackground wrapped in an
                    // ExecutionException, and that exception's message is what gets logged below.
                    String result = get(); // 获取 doInBackground 的返回值

                    if ("ERROR_TIMEOUT".equals(result)) {
                        log("❌ 设备无响应，通信超时（10秒）");
                        JOptionPane.showMessageDialog(
                                HubForm3.this,
                                "设备未响应，请检查连接或设备是否正常运行。",
                                "通信超时",
                                JOptionPane.WARNING_MESSAGE
                        );
                    } else {
                        log("✅ 响应: " + result);
                    }
                } catch (Exception e) {
                    log("❌ 通信异常: " + e.getMessage());
                }
            }
        };

        // 开始执行
        worker.execute();
    }

    /**
     * Prefixes each line with a second-resolution timestamp and moves the caret to the end, so the
     * newest line stays in view.
     */
    private void log(String message) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String timestamp = LocalDateTime.now().format(formatter);
        logArea.append("["+ timestamp +"] " +message + "\n");
        logArea.setCaretPosition(logArea.getDocument().getLength());
    }

    public static void main(String[] args) {
        // The window is built on the Swing event thread; closing it exits the JVM because of
        // EXIT_ON_CLOSE.
        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            new HubForm3().setVisible(true);
        });
    }
}
