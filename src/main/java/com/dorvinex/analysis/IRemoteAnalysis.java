/*
 * Declares four calls for analysing a FEN in another component, plus a Binder stub that turns
 * incoming transactions into those calls. The stub registers itself under one descriptor string
 * and checks that every request carries it. It reads the arguments in a fixed order and writes the
 * no-exception marker before any result.
 */
package com.dorvinex.analysis;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Remote Android Service interface.
 */
public interface IRemoteAnalysis extends IInterface {

  List<String> getAnalysisLines() throws RemoteException;

  void analyzeFen(String fen, int multiPv, String goArguments) throws RemoteException;

  void stopAnalysis() throws RemoteException;

  void clearAnalysis() throws RemoteException;

  /**
   * Subclasses implement the four methods; attachInterface lets a caller in the same process get
   * this object directly from the Binder.
   */
  public abstract class RemoteAnalysisStub extends Binder implements IRemoteAnalysis {
    public RemoteAnalysisStub() {
      this.attachInterface(this, "com.dorvinex.analysis.IRemoteAnalysis");
    }


    public android.os.IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code,
        Parcel data,
        Parcel reply,
        int flags) throws RemoteException {
      // Codes 1 to 4 map to analyzeFen, getAnalysisLines, clearAnalysis and stopAnalysis. For code
      // 1 a caller must write the descriptor and then a string, an int and a string, matching fen,
      // multiPv and goArguments. Any other code goes to the default Binder handling.
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString("com.dorvinex.analysis.IRemoteAnalysis");
          return true;
        case 1:
          data.enforceInterface("com.dorvinex.analysis.IRemoteAnalysis");
          java.lang.String _arg0;
          _arg0 = data.readString();
          int _arg1;
          _arg1 = data.readInt();
          java.lang.String _arg2;
          _arg2 = data.readString();
          this.analyzeFen(_arg0, _arg1, _arg2);
          reply.writeNoException();
          return true;
        case 2:
          data.enforceInterface("com.dorvinex.analysis.IRemoteAnalysis");
          java.util.List<String> result = this.getAnalysisLines();
          reply.writeNoException();
          reply.writeStringList(result);
          return true;
        case 3:
          data.enforceInterface("com.dorvinex.analysis.IRemoteAnalysis");
          this.clearAnalysis();
          reply.writeNoException();
          return true;
        case 4:
          data.enforceInterface("com.dorvinex.analysis.IRemoteAnalysis");
          this.stopAnalysis();
          reply.writeNoException();
          return true;
      }
      return super.onTransact(code, data, reply, flags);
    }
  }

}
