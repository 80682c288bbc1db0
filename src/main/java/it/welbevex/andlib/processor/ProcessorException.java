package it.welbevex.andlib.processor;

/**
 * Si tratta dell'eccezione che può avvenire durante l'esecuzione di un'operaione con il Processor
 */
public class ProcessorException extends Exception {

  public ProcessorException() {
  }

  /**
   * Keeps the cause, so a failure from a lower layer reaches the caller with its original trace.
   */
  public ProcessorException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  public ProcessorException(String detailMessage) {
    super(detailMessage);
  }

  public ProcessorException(Throwable throwable) {
    super(throwable);
  }
}
