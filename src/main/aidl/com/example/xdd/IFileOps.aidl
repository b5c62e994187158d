package com.example.xdd;

// Calls into ShizukuFileService, which runs as a Shizuku user service.
interface IFileOps {
    // Shizuku's user-service destroy transaction.
    void destroy() = 16777114;

    boolean targetExists(String targetDir, String fileName) = 1;
    boolean replaceFile(String targetDir, String fileName, in byte[] data) = 2;
    boolean initializeGraphicsFile(String targetDir, String outputName, String legacyName, in byte[] data) = 3;
    boolean removeGraphicsFile(String targetDir, String outputName) = 4;
    String readZipTextEntry(String targetDir, String archiveName, String entryPath) = 5;
    boolean writeZipTextEntry(String targetDir, String archiveName, String entryPath, String content) = 6;
    boolean switchConfigFile(String targetDir, String fileName, in byte[] data) = 7;
    boolean restoreFile(String targetDir, String fileName) = 8;
    int getSurfaceFps(String packageName) = 9;
    String getLastError() = 10;
}
