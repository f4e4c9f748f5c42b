package by.telvavan.udfl.service;

/**
 * Text output addressed by file name, with close to finish writing.
 */
public interface LoggerService {
    void wtite(String fileName, String text);
    void close();
}
