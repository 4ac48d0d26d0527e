package com.melnodor.sb.adapter.python;

public class PythonInstanceException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * This is the exception type name reported by the Python child, kept as text because it is not a
   * Java class.
   */
  private final String exceptionType;

  public PythonInstanceException(String exceptionType, String message) {
    super(message);
    this.exceptionType = exceptionType;
  }

  /**
   * Returns the exception class as string that was thrown by the child process.
   * 
   * @return The class of the exception
   */
  public String getExceptionType() {
    return this.exceptionType;
  }
}
