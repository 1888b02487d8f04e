package ultra.cyber

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

typealias EventStream<T> = Observable<T>
typealias StreamObserver<T> = Observer<T>
typealias StreamDisposable = Disposable
typealias WorkSchedulers = Schedulers
typealias MainThreadSchedulers = AndroidSchedulers
