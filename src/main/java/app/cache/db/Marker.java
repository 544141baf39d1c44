package app.cache.db;

// Отметка экрана, которому миниатюра сообщает о выборе фото
public interface Marker {
}
